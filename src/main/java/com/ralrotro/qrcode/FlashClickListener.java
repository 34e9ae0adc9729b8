/*
 * Asks MainActivity.setFlash for the opposite of its flashOn field, so the toggle relies on that
 * field matching the torch.
 */
package com.ralrotro.qrcode;

import android.view.View;

/** The flash button: switches the torch to the other state. */
class FlashClickListener implements View.OnClickListener {

    private final MainActivity activity;

    FlashClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.setFlash(!activity.flashOn);
    }
}
