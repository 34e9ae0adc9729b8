/*
 * The splash view implements this: the presenter calls one show method per kind of content, or
 * onError, and gets its Context from context.
 */
package com.vallelia.news.splashlibrary.contract

import android.content.Context

/** What the presenter asks of the splash view. */
interface SplashContract {
    val context: Context
    fun showSelfOpen(url: String, key: Int, id: String)
    fun showSelfDownload(fileUrl: String, titleName: String, packageName: String, iconUrl: String, key: Int, id: String)
    fun showSelfImage(url: String, id: String)
    fun showSdkAd(adType: String, showMode: Int, downloadMode: Int)
    fun onError(msg: String)
}
