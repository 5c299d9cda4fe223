package com.ixvidex.more;

import android.content.Context;
import android.content.Intent;

import com.ixvidex.mechat.MainActivity;
import com.ixvidex.talk1.R;

/**
 * Puts the app's icon on the home screen through the launcher's INSTALL_SHORTCUT broadcast.
 */
public class Shortcut {
	private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

	public static void addShortcut(Context context) {
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setClass(context, MainActivity.class);

		Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		// one icon only, even if the broadcast is sent again
		shortcut.putExtra("duplicate", false);
		context.sendBroadcast(shortcut);
	}
}
