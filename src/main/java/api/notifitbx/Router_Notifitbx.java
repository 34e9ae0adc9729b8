/*
 * Shows a single ongoing notification that opens the KWebvActivity screen by class name. On
 * Android 8 and later, initPlatform must run before showINotification: both use CHANNEL_ID, and a
 * notification posted to a channel that does not exist is not shown there.
 */
package api.notifitbx;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ralrotro.qrcode.R;

/**
 * The tool notification: a lasting notification whose tap opens the H5 box
 * (KWebvActivity with jumpType 1, "from the notification").
 */
public class Router_Notifitbx {
    private static final String CHANNEL_ID = "notifitbx";
    /**
     * A fixed id, so each showINotification call replaces the one notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1001;
    private static final Router_Notifitbx INSTANCE = new Router_Notifitbx();

    public static Router_Notifitbx getInstance() {
        return INSTANCE;
    }

    /** Creates the notification channel (Android 8 and later). */
    public void initPlatform(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance: the notification appears without sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notifitbx_channel), NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public void showINotification(Context context) {
        // The activity is found by its class name when the notification is tapped, not checked
        // when the app is built.
        Intent intent = new Intent().setClassName(context, "com.dt.h5toolbox.KWebvActivity")
                .putExtra("jumpType", 1)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT with request code 0 refreshes the extras of any earlier intent of
        // this kind.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notifitbx_text))
                .setContentIntent(pendingIntent)
                .setOngoing(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(NOTIFICATION_ID, builder.build());
    }
}
