package cn.velrotix.circularavatar;

public final class R {

	public static final class drawable {
		public final static int ic_launcher = 0x7f020167;
	}
}
