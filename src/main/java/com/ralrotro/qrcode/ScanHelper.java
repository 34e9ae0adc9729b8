/*
 * An empty helper whose constructor keeps nothing from the activity.
 */
package com.ralrotro.qrcode;

/** MainActivity keeps one per screen; it calls nothing on it beyond creating it. */
class ScanHelper {

    ScanHelper(MainActivity activity) {
    }
}
