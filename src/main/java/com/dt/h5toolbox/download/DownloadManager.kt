/*
 * Membership is by instance, since DownloadCallBack keeps the default equals; two callbacks for
 * the same url are tracked separately.
 */
package com.dt.h5toolbox.download

/** The box's downloads that still report to the page; destroy() stops all of them reporting. */
object DownloadManager {
    private val active = mutableSetOf<DownloadCallBack>()

    fun add(callBack: DownloadCallBack) {
        active.add(callBack)
    }

    fun remove(callBack: DownloadCallBack) {
        active.remove(callBack)
    }

    fun isActive(callBack: DownloadCallBack) = callBack in active

    fun destroy() {
        active.clear()
    }
}
