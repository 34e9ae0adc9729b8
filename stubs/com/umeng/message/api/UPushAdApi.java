// Stand-in for the push SDK's ad callback types (not to be had here); nothing calls them back.
package com.umeng.message.api;

public interface UPushAdApi {
    enum AdType { BANNER, NOTIFICATION }

    interface AdCallback {
        void onShow(AdType adType);

        void onClicked(AdType adType);

        default void onFailure(AdType adType, String message) {
        }
    }
}
