/*
 * Handles a broadcast whose data names a package and, only when that package is this app, asks the
 * launcher to pin a shortcut that opens SplashActivity.
 */
package com.ralrotro.qrcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

public class ShortCutReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // For data such as package:name the scheme-specific part is the bare package name; any
        // other package returns at once.
        if (!intent.getData().getSchemeSpecificPart().equals(context.getPackageName())) {
            return;
        }
        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
        launchIntent.setClassName(context.getPackageName(), SplashActivity.class.getCanonicalName());
        // CLEAR_TOP brings an existing SplashActivity forward and finishes activities above it.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Asks the launcher to pin a shortcut to the launch screen with the app's name and icon.
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            // Fixed id launch; a null callback means no confirmation intent is sent.
            ShortcutManagerCompat.requestPinShortcut(context, new ShortcutInfoCompat.Builder(context, "launch")
                    .setIntent(launchIntent)
                    .setShortLabel(context.getString(R.string.app_name))
                    .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher))
                    .build(), null);
        }
    }
}
