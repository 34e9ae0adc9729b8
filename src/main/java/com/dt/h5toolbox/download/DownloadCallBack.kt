/*
 * Each instance registers itself in DownloadManager when it is built, and checks that registry
 * before every call to the page. Clearing the registry therefore silences downloads that are still
 * running. Success and failure both unregister the instance.
 */
package com.dt.h5toolbox.download

import android.content.Context
import android.util.Log
import api.download.API_DownloadMgr
import com.dt.h5toolbox.KWebvWebInterface
import java.io.File

/**
 * Hears one download of the box (on the main thread) and tells the page its start, progress and
 * finish through KWebvWebInterface. The page's item id and type come as numbers or as text, as the
 * page sent them.
 */
class DownloadCallBack private constructor(
    private val url: String, private val packageName: String, private val path: String,
    private val id: Int, private val type: Int, private val idStr: String?, private val typeStr: String?
) : API_DownloadMgr.DownloadListener {

    /**
     * Numeric id and type; the text fields stay null, which selects the numeric report in
     * onLoading.
     */
    constructor(url: String, packageName: String, path: String, context: Context, id: Int, type: Int) :
            this(url, packageName, path, id, type, null, null)

    constructor(url: String, packageName: String, path: String, context: Context, id: String, type: String) :
            this(url, packageName, path, 0, 0, id, type)

    init {
        DownloadManager.add(this)
    }

    override fun onStart() {
        if (DownloadManager.isActive(this)) KWebvWebInterface.webInterfaceDownloadStart(packageName)
    }

    override fun onLoading(total: Long, current: Long) {
        if (!DownloadManager.isActive(this)) return
        // Whole percent, 0 when total is unknown (-1). Example: 2500 of 10000 bytes gives 25.
        val progress = if (total > 0) (current * 100 / total).toInt() else 0
        if (idStr != null) KWebvWebInterface.webInterfaceDownloading(packageName, progress, idStr, typeStr ?: "")
        else KWebvWebInterface.webInterfaceDownloading(packageName, progress, id, type)
    }

    override fun onSuccess(file: File) {
        if (DownloadManager.isActive(this)) KWebvWebInterface.webInterfaceDownloadSuccess(packageName)
        // Runs even when the instance is no longer active, so a finished download does not stay in
        // the registry.
        DownloadManager.remove(this)
    }

    /**
     * Only logged; the page hears nothing of a failure.
     */
    override fun onFailure(msg: String) {
        Log.w("DownloadCallBack", "$url -> $path: $msg")
        DownloadManager.remove(this)
    }
}
