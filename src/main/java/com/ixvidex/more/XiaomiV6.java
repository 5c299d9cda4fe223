package com.ixvidex.more;

import android.app.Notification;

import com.ixvidex.mechat.Common;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The unread count on the app icon under MIUI 6, which reads it from the notification itself
 * (its extraNotification, which only MIUI's framework has).
 */
public class XiaomiV6 {

	public static void ShowBadge(Notification notification, int iCount) {
		try {
			Field field = notification.getClass().getDeclaredField("extraNotification");
			Object extraNotification = field.get(notification);
			Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
			method.invoke(extraNotification, iCount);
		} catch (Exception e) {
			Common.LogEx("XiaomiV6 ShowBadge:" + e.getMessage());
		}
	}
}
