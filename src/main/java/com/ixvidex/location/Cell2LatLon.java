package com.ixvidex.location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The binary request and reply of the mobile map service that turns one GSM cell into a position
 * (MechatService.requestLocatinByCell posts the request as application/binary).
 */
public class Cell2LatLon {

	/**
	 * The request body for one cell: a fixed header, then cell id, area code, network and country
	 * code as 32-bit big-endian numbers.
	 */
	public static byte[] sendDataFormat(int cellid, int lac, int mnc, int mcc) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bos);
		try {
			os.writeShort(21);
			os.writeLong(0);
			os.writeUTF("en");
			os.writeUTF("Android");
			os.writeUTF("1.0");
			os.writeUTF("Web");
			os.writeByte(27);
			os.writeInt(0);
			os.writeInt(0);
			os.writeInt(3);
			os.writeUTF("");
			os.writeInt(cellid);
			os.writeInt(lac);
			os.writeInt(mnc);
			os.writeInt(mcc);
			os.writeInt(0);
			os.writeInt(0);
			os.flush();
		} catch (IOException e) {
			// a byte array stream does not fail
		}
		return bos.toByteArray();
	}

	/**
	 * Reads the reply: {latitude, longitude} in degrees. Throws when the service found no
	 * position for the cell or the reply is cut short.
	 */
	public static double[] getDataFormat(byte[] data) throws IOException {
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
		is.readShort();
		is.readByte();
		int iCode = is.readInt();
		if (iCode != 0)
			throw new IOException("no position for the cell, code " + iCode);
		double lat = is.readInt() / 1000000D;
		double lon = is.readInt() / 1000000D;
		return new double[] { lat, lon };
	}
}
