/*
 * A fluent builder: each setter stores one value and returns the builder, and build passes the
 * builder itself to the SplashView constructor. Only the GDT and Toutiao ids, container, listener
 * and skip flag are stored. The other getters return fixed values. release later clears the
 * listener and container references.
 */
package com.vallelia.news.splashlibrary.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.vallelia.news.splashlibrary.R;
import com.vallelia.news.splashlibrary.callback.SplashAdListener;

/** Collects the splash's settings and builds the SplashView into the container. */
public class SplashAdBuilder {
    private final Context context;
    private ViewGroup splashContainer;
    private SplashAdListener callback;
    private String gdtPosId;
    private String toutiaoAppId;
    private String toutiaoPosId;
    /**
     * Defaults to false, so the skip text keeps its layout visibility unless this is set.
     */
    private boolean showSkip;

    public SplashAdBuilder(Context context) {
        this.context = context;
    }

    public SplashAdBuilder setContainer(ViewGroup container) {
        splashContainer = container;
        return this;
    }

    public SplashAdBuilder setGdtPosId(String posId) {
        gdtPosId = posId;
        return this;
    }

    /** The Toutiao app id. */
    public SplashAdBuilder setAppId(String appId) {
        toutiaoAppId = appId;
        return this;
    }

    public SplashAdBuilder setTtPosId(String posId) {
        toutiaoPosId = posId;
        return this;
    }

    /** Shows the skip countdown from the start, before an ad is loaded. */
    public SplashAdBuilder setShowSkip(boolean showSkip) {
        this.showSkip = showSkip;
        return this;
    }

    public SplashAdBuilder setListener(SplashAdListener listener) {
        callback = listener;
        return this;
    }

    public SplashView build() {
        SplashView view = new SplashView(this);
        // When showSkip is true, the container must already be set and must hold a view with id
        // skipText once the SplashView is constructed.
        if (showSkip) splashContainer.findViewById(R.id.skipText).setVisibility(View.VISIBLE);
        return view;
    }

    public Context getContext() {
        return context;
    }

    public ViewGroup getSplashContainer() {
        return splashContainer;
    }

    public SplashAdListener getCallback() {
        return callback;
    }

    // The settings below have no setter here: the bottom layout stays, the logo image is hidden,
    // and the Baidu and Kuaishou ids are unset.
    public boolean isHideBottomLayout() {
        return false;
    }

    public boolean isIdoVisible() {
        return false;
    }

    public int backgroundRes() {
        // A platform color resource, so the splash background is white for every build.
        return android.R.color.white;
    }

    public String getGdtPosId() {
        return gdtPosId;
    }

    public String getBaiduAppId() {
        return null;
    }

    public String getBaiduPosId() {
        return null;
    }

    public String getToutiaoAppId() {
        return toutiaoAppId;
    }

    public String getToutiaoPosId() {
        return toutiaoPosId;
    }

    public String getKsNativePosID() {
        return null;
    }

    /** After the splash's one result: no further result reaches the listener. */
    public void release() {
        // getCallback and getSplashContainer return null from now on, so code that reads them
        // later must handle null.
        callback = null;
        splashContainer = null;
    }
}
