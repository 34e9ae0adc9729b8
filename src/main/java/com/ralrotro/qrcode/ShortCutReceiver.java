package com.ralrotro.qrcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShortCutReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Acts only when the data URI's scheme-specific part equals this app's package name.
        if (!intent.getData().getSchemeSpecificPart().equals(context.getPackageName())) {
            return;
        }
        Intent intents = new Intent(Intent.ACTION_VIEW);
        intents.setClassName(context.getPackageName(), SplashActivity.class.getCanonicalName());
        intents.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
