/*
 * The focus loop ends through this check: once a scan hit sets previewing to false, no new
 * autofocus starts, so nothing reschedules.
 */
package com.ralrotro.qrcode;

/** Focuses the camera again while the preview is running; the autofocus callback reschedules it. */
class ScanRunnable implements Runnable {

    private final MainActivity activity;

    ScanRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.previewing) {
            activity.camera.autoFocus(activity.autoFocusCallback);
        }
    }
}
