/*
 * Schedules the next attempt whether or not focus succeeded; ScanRunnable ends the loop once
 * previewing is false.
 */
package com.ralrotro.qrcode;

import android.hardware.Camera;

/** After each autofocus, MainActivity's scanRunnable focuses again about a second later. */
class ScanAutoFocusCallback implements Camera.AutoFocusCallback {

    private final MainActivity activity;

    ScanAutoFocusCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        activity.handler.postDelayed(activity.scanRunnable, 1000);
    }
}
