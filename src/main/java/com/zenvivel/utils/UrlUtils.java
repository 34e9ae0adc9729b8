/*
 * Forwards to NetUtils.openUrl, so it behaves the same way, exceptions included.
 */
package com.zenvivel.utils;

import android.content.Context;

public class UrlUtils {

    public static void openUrl(Context context, String url) {
        NetUtils.openUrl(context, url);
    }
}
