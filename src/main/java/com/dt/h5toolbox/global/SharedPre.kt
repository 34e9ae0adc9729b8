/*
 * Keeps one text value, the confirmed shortcut token, in the private h5box preferences file. The
 * write uses apply, so later reads in this process see it at once while the disk write happens in
 * the background.
 */
package com.dt.h5toolbox.global

import android.content.Context

object SharedPre {
    private const val NAME = "h5box"
    private const val KEY_CREATE_ICON_URL = "create_icon_url"

    // Callers skip an offer when its token contains this value, and "" is contained in every token:
    // until a shortcut is confirmed the answer is a character no page token carries.
    private const val NONE = "\u0000"

    fun getCreateIconUrl(context: Context): String =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY_CREATE_ICON_URL, NONE) ?: NONE

    fun setCreateIconUrl(context: Context, id: String) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(KEY_CREATE_ICON_URL, id).apply()
    }
}
