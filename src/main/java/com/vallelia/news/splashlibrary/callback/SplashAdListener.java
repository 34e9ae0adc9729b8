/*
 * One callback per way the splash can end: the content shown, skipped, failed, or the ad clicked.
 */
package com.vallelia.news.splashlibrary.callback;

/** The one result of a splash screen, sent to the app that built it. */
public interface SplashAdListener {
    void onSuccess();

    void onSkip();

    void onFail();

    void onClick();
}
