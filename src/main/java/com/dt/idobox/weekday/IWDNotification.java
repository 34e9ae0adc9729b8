/*
 * Posts one notification titled with today's date in the long style of the default locale, with
 * the full weekday name as its text. It shows the moment of the call and changes only when called
 * again, which replaces it under the same id.
 */
package com.dt.idobox.weekday;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dt.idobox.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The notification that shows today's date and weekday; a tap opens the calendar screen. */
public class IWDNotification {
	public static final int NOTIFICATION_ID = 0x1D0B;
	private static final String CHANNEL_ID = "ido_weekday";

	public static void showWeekDayNoti(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Created on every call; recreating an existing channel keeps the user's settings for
			// it.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.ido_weekday_channel), NotificationManager.IMPORTANCE_LOW));
		}
		Intent intent = new Intent(context, ZhwnlActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_IMMUTABLE exists from Android 6, so older versions get only FLAG_UPDATE_CURRENT.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
		Date today = new Date();
		// Not marked ongoing, so the user can swipe it away.
		manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(DateFormat.getDateInstance(DateFormat.LONG).format(today))
				.setContentText(new SimpleDateFormat("EEEE", Locale.getDefault()).format(today))
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, flags))
				.build());
	}
}
