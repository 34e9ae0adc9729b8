/*
 * Each with() call wraps an activity; show() starts AboutActivity from it, so About opens on top
 * in that activity's task.
 */
package com.idoabout.body;

import android.app.Activity;
import android.content.Intent;

import com.ralrotro.qrcode.AboutActivity;

/**
 * Opens the app's About screen from another screen: Auto.with(activity).show().
 */
public class Auto {
    private final Activity activity;

    private Auto(Activity activity) {
        this.activity = activity;
    }

    public static Auto with(Activity activity) {
        return new Auto(activity);
    }

    public void show() {
        activity.startActivity(new Intent(activity, AboutActivity.class));
    }
}
