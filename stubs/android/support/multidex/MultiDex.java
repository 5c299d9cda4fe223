// Stand-in for the support library's MultiDex: every class is on the class path already, so there is nothing to install.
package android.support.multidex;

import android.content.Context;

public class MultiDex {

	public static void install(Context context) {
	}
}
