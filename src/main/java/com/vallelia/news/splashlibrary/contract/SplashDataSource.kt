/*
 * Results of fetchScreenSupports arrive through SplashCallback, and saveCache and readCache keep
 * the raw JSON and hand it back parsed. cancel stops the answer of the current fetch, and release
 * drops held references.
 */
package com.vallelia.news.splashlibrary.contract

import android.content.Context
import com.vallelia.news.splashlibrary.bean.BeanResponse
import com.vallelia.news.splashlibrary.callback.SplashCallback

/** Where the splash data comes from: the server, and the copy of its last good answer. */
interface SplashDataSource {
    fun fetchScreenSupports(context: Context, url: String, channel: String, packageName: String, version: String, callback: SplashCallback)
    fun saveCache(context: Context, json: String)
    fun readCache(context: Context): BeanResponse?
    fun cancel()
    fun release()
}
