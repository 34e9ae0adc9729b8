/*
 * Drives the splash ad flow between a view and a data source. attachView binds the view and
 * creates a SplashModelImpl, and fetchSplashData asks the model for ad config. Its callback parses
 * the JSON into a BeanResponse, saves it to the cache on status 200, and falls back to the stored
 * copy on any failure. processResponse picks the entry at a rotating index kept in
 * SplashCacheHelper, and dispatchByAdType routes it to a third-party SDK ad or a self-run ad built
 * from string maps. attachView must come before fetchSplashData, because both view and model are
 * dereferenced with !!.
 */
package com.vallelia.news.splashlibrary.presenter

import android.util.Log
import com.zenvivel.umlibrary.EventReporter
import com.zenvivel.utils.AppInfo
import com.google.gson.Gson
import com.vallelia.news.splashlibrary.bean.BeanResponse
import com.vallelia.news.splashlibrary.callback.SplashCallback
import com.vallelia.news.splashlibrary.contract.SplashContract
import com.vallelia.news.splashlibrary.contract.SplashDataSource
import com.vallelia.news.splashlibrary.contract.SplashPresenterBase
import com.vallelia.news.splashlibrary.model.SplashModelImpl
import com.vallelia.news.splashlibrary.util.SplashCacheHelper

class SplashPresenter : SplashPresenterBase() {

    /**
     * Set by attachView. The two callbacks check it for null, but the other paths dereference it
     * with !! and assume it is set.
     */
    private var view: SplashContract? = null
    private var model: SplashDataSource? = null
    /**
     * Number of retries since the last fetch. It is passed on as closeOrder, so each retry moves
     * to the next SDK in a THREE_PARTY_SEQUENCE list; after two retries the entry at index 2 is
     * tried.
     */
    private var retryCount = 0

    // 最近一次拉取或读取缓存得到的广告数据
    private var cachedResponse: BeanResponse? = null


    /**
     *  加载缓存数据
     */
    private fun loadCache() {
        // Storage is read only when no response is held, so a retry reuses the data already
        // parsed. Callers that want the stored copy in place of a bad pull response clear
        // cachedResponse first.
        if (cachedResponse == null) {
            if (view != null) {
                cachedResponse = model?.readCache(view!!.context)
            }
        }
        if (cachedResponse != null) {
            // true marks the data as coming from cache. This changes only which tracking event
            // showSdkAd reports.
            processResponse(cachedResponse!!, true)
        } else {
            view!!.onError("NoCache")
        }
    }

    /**
     *  首次记录当前版本号；之后判断记录的版本号是否不低于当前版本号
     */
    private fun isVersionCurrent(): Boolean {
        // On the first call no version is stored (-1), so the installed code is saved and the
        // method returns true. Later calls compare: a stored 12 against an installed 13 returns
        // false.
        var isCurrent = true
        val version = SplashCacheHelper.getVersion(view!!.context)
        if (version == -1) {
            SplashCacheHelper.saveVersion(view!!.context, AppInfo.getVersionCode(view!!.context))
        } else {
            isCurrent = version >= AppInfo.getVersionCode(view!!.context)
        }
        return isCurrent
    }


    /**
     * Cancels and releases the model, then drops it so the next attachView builds a new one. The
     * view reference is left in place.
     */
    override fun detachView() {//释放资源
        try {
            if (model == null) {
                retryCount = 0
                return
            }
            model!!.cancel()
            model!!.release()
            model = null
            retryCount = 0
        } catch (e: Exception) {
            e.printStackTrace()
            // Only the top stack frame is reported. This branch dereferences view, so it relies on
            // a view having been attached.
            val stackTraceElement = e.stackTrace[0]
            val errorMap = HashMap<String, String>()
            errorMap["detachError"] =
                "File=" + stackTraceElement.fileName + "-Line=" + stackTraceElement.lineNumber + "-Method=" + stackTraceElement.methodName
            EventReporter.trackEventWithMap(view!!.context, "flash_failed", errorMap)
        }
    }

    override fun attachView(view: SplashContract) {
        this.view = view
        // An existing model is kept, so attaching a view again without detachView reuses it.
        if (model == null)
            model = SplashModelImpl()
    }

    override fun fetchSplashData() {
        // A new fetch starts a new round, so the first SDK of a sequence is tried again.
        retryCount = 0
        model!!.fetchScreenSupports(
            view!!.context,
            "https://screen.api.splash-host.example:421/SupportService/GetScreenSupports?time=",
            AppInfo.getUmengChannel(view!!.context),
            view!!.context.packageName,
            AppInfo.getVersionCode(view!!.context).toString(),
            object : SplashCallback {
                // On a network failure the event is reported, then the cached response is shown in
                // its place.
                override fun onFail(errMsg: String) {
                    if (view != null) {
                        val errorMap = HashMap<String, String>()
                        errorMap["error"] = errMsg
                        EventReporter.trackEventWithMap(view!!.context, "flash_pullfailed", errorMap)
                        Log.e("DOSPLASH", errMsg)
                        loadCache()
                    } else
                        view!!.onError("onFail View  Is NULL")

                }

                override fun onSuccess(responseJson: String) {
                    if (view != null) {
                        // An empty body is treated like a failure: the else branch reports it and
                        // falls back to the cache.
                        if (responseJson != "") {
                            try {
                                EventReporter.trackEvent(view!!.context, "flash_pullsucceed")
                                cachedResponse =
                                    Gson().fromJson(responseJson, BeanResponse::class.java)
                                // Evaluated before the status switch, so the first-run version
                                // record is written on every parsed pull, whatever the status.
                                val isVersionCurrent = isVersionCurrent()
                                when (cachedResponse!!.statusCode) {
                                    // Only a 200 body is handed to saveCache, so other statuses
                                    // never replace the stored ads.
                                    200 -> {
                                        model!!.saveCache(view!!.context, responseJson)
                                        handleResponse(cachedResponse!!)
                                    }
                                    // For this status, a stored version lower than the installed
                                    // one drops the fresh response and shows the stored ads.
                                    // Otherwise the ad is reported as switched off.
                                    4022044 -> {
                                        if (!isVersionCurrent) {//记录的版本号较低时，重新读取缓存广告
                                            cachedResponse = null
                                            loadCache()
                                        } else
                                            view!!.onError("AD SWITCH OFF")
                                    }
                                    else -> {
                                        val errorMap = HashMap<String, String>()
                                        errorMap["error"] =
                                            "Response: code:${cachedResponse!!.statusCode} msg:${cachedResponse!!.errorMsg}"
                                        EventReporter.trackEventWithMap(view!!.context, "flash_pullfailed", errorMap)
                                        // Clearing the parsed response makes loadCache read
                                        // storage instead of reusing this unsuccessful one.
                                        cachedResponse = null
                                        loadCache()

                                    }
                                }

                            } catch (e: Exception) {
                                // Any exception here, such as malformed JSON, falls back to the
                                // cache. If parsing had already succeeded, loadCache reuses that
                                // parsed response rather than reading storage.
                                val errorMap = HashMap<String, String>()
                                errorMap["error"] = "${e.message}"
                                EventReporter.trackEventWithMap(view!!.context, "flash_pullfailed", errorMap)
                                Log.e("DOSPLASH", "JSONException:${e.message}")
                                loadCache()
                            }
                        } else {
                            val errorMap = HashMap<String, String>()
                            errorMap["error"] = " ResponseJson is NULL"
                            EventReporter.trackEventWithMap(view!!.context, "flash_pullfailed", errorMap)
                            Log.e("DOSPLASH", "ResponseJson is NULL")
                            loadCache()
                        }
                    } else
                        view!!.onError("onSuccess View  Is NULL")
                }
            }
        )
    }

    /**
     * Wraps the fresh-response path so that its exceptions end in onError instead of reaching the
     * callback's cache fallback.
     */
    private fun handleResponse(response: BeanResponse) {
        try {
            processResponse(response, false)
        } catch (e: Exception) {
            e.printStackTrace()
            view!!.onError("${e.message}")
        }
    }


    /**
     *  处理轮询
     *  @param isCache 是否是本地缓存 true:是 false 否
     */
    private fun processResponse(response: BeanResponse, isCache: Boolean) {
        if (response.data.size > 0) {
            // A stored index past the end wraps to 0. With 3 entries, a stored 3 selects entry 0,
            // and 1 is saved for the next launch.
            var closeIndex = SplashCacheHelper.getIndex(view!!.context)
            if (closeIndex > response.data.size - 1)
                closeIndex = 0
            val dataBean = response.data[closeIndex]
            if (dataBean.isAdIsOpen) {
                // The index moves forward only when the chosen entry is open, so a closed entry
                // stays selected on later launches.
                SplashCacheHelper.saveIndex(view!!.context, closeIndex + 1)
                dispatchByAdType(response, closeIndex, retryCount, isCache)
            } else
                view!!.onError("AD Switch Close")
        } else
            view!!.onError("Data Size IS 0")
    }

    /**
     *  展示 oldSelfDataMap 中的自营广告
     */
    private fun showOldSelfAd(response: BeanResponse, closeIndex: Int) {
        // Reads the legacy oldSelfDataMap. A missing key throws, and dispatchByAdType turns that
        // into onError.
        val dataBean = response.data[closeIndex]
        val selfDataMaps = dataBean.oldSelfDataMap
        // The ad id is the first six characters of adVid; a shorter value throws
        // StringIndexOutOfBoundsException.
        val adId = dataBean.adVid!!.substring(0, 6)
        val imageUrl = selfDataMaps["mtImage"]!!
        when (selfDataMaps["mtType"]) {
            "OPEN" -> {
                val url = selfDataMaps["mtUrl"]!!
                view!!.showSelfOpen(url, closeIndex, adId)
            }
            else -> {
                val name = selfDataMaps["mtName"]!!
                val url = selfDataMaps["mtUrl"]!!
                val packageName = selfDataMaps["mtPackageName"]!!
                val iconUrl = selfDataMaps["mtIcon"]!!
                view!!.showSelfDownload(url, name, packageName, iconUrl, closeIndex, adId)
            }
        }
        // The image is shown after the open or download action is set up, for both branches.
        view!!.showSelfImage(imageUrl, adId)
    }


    /**
     *  重试
     */
    fun retry() {
        // Each retry moves to the next SDK position and runs dispatch again on the held response.
        retryCount++
        loadCache()
    }

    /**
     *  根据广告类型展示一下操作
     *  @param resCloseIndex 后台返回闭屏的位置
     *  @param closeOrder 闭屏时间线顺序
     *  @param isCache 是否是本地缓存 true:是 false 否
     */
    private fun dispatchByAdType(
        response: BeanResponse,
        resCloseIndex: Int,
        closeOrder: Int,
        isCache: Boolean
    ) {
        try {
            val dataBean = response.data[resCloseIndex]
            val adSupportType = dataBean.adSupportType
            // Entries with no type, and types outside the SDK list below, fall back to the legacy
            // self ad.
            if (adSupportType == null) {
                showOldSelfAd(response, resCloseIndex)
                return
            }
            when (adSupportType) {
                "THREE_PARTY_SEQUENCE", "FIRST_GDT", "TOUTIAO", "KS", "GDT", "BAIDU" -> {
                    showSdkAd(response, adSupportType, resCloseIndex, closeOrder, isCache)
                }
                else -> {
                    showOldSelfAd(response, resCloseIndex)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            view!!.onError("${e.message}")
        }
    }


    /**
     *  展示三方SDK
     *  @param adSupportType 展示三方广告类型
     */

    private fun showSdkAd(
        response: BeanResponse,
        adSupportType: String,
        resCloseIndex: Int,
        closeOrder: Int,
        isCache: Boolean
    ) {
        val dataBean = response.data[resCloseIndex]

        // Gson decodes untyped map values as Double for numbers and as ArrayList for arrays, hence
        // the casts below and the toInt calls.
        if (adSupportType == "THREE_PARTY_SEQUENCE") {//多三方
            val extendMap = dataBean.extendDataMap
            var sdkShown = false
            if (extendMap != null) {
                if (extendMap.containsKey("sequence")) {
                    val sdkAdList =
                        extendMap["sequence"] as ArrayList<String>
                    // Once retries run past the end of the sequence the self ad from extendDataMap
                    // is shown. For example, retryCount 2 with two SDKs has no entry left.
                    if (closeOrder < (sdkAdList.size)) {
                        sdkShown = true
                        if (isCache)
                            EventReporter.trackEvent(view!!.context, "flash_cache_sdk")
                        else
                            EventReporter.trackEvent(view!!.context, "flash_pullsucceedsdk")
                        // A missing showMode or downloadMode defaults to 0.
                        val showMode =
                            if (extendMap.containsKey("showMode")) (extendMap["showMode"] as Double) else 0.0
                        val downloadMode =
                            if (extendMap.containsKey("downloadMode")) (extendMap["downloadMode"] as Double) else 0.0
                        view!!.showSdkAd(
                            sdkAdList[closeOrder],
                            showMode.toInt(),
                            downloadMode.toInt()
                        )
                    }
                }
            }
            if (!sdkShown) {
                showSelfAd(response, resCloseIndex)
            }
        } else {
            if (isCache)
                EventReporter.trackEvent(view!!.context, "flash_cache_sdk")
            else
                EventReporter.trackEvent(view!!.context, "flash_pullsucceedsdk")
            // For a single SDK type the retry count is compared with the number of entries. With 2
            // entries, the second retry (2 > 1) shows the legacy self ad instead of the SDK.
            if (closeOrder > response.data.size - 1) {//三方轮询超过次数
                showOldSelfAd(response, resCloseIndex)
            } else {//单三方
                view!!.showSdkAd(adSupportType, 0, 0)
            }
        }
    }


    /**
     * 展示自营
     */
    private fun showSelfAd(response: BeanResponse, resCloseIndex: Int) {
        //展示 extendDataMap 中的自营广告
        val dataBean = response.data[resCloseIndex]
        // The self map sits under the "self" key of extendDataMap. The unchecked cast and the !!
        // on its fields throw on missing data, which dispatchByAdType turns into onError.
        val selfDataMaps =
            dataBean.extendDataMap["self"] as Map<String, String>
        val adId = dataBean.adVid!!.substring(0, 6)
        val imageUrl = selfDataMaps["mtImage"]
        when (selfDataMaps["mtType"]) {
            "OPEN" -> {
                val url = selfDataMaps["mtUrl"]!!
                view!!.showSelfOpen(url, resCloseIndex, adId)
            }
            else -> {
                val url = selfDataMaps["mtUrl"]!!
                val name = selfDataMaps["mtName"]!!
                val packageName = selfDataMaps["mtPackageName"]!!
                val iconUrl = selfDataMaps["mtIcon"]!!
                view!!.showSelfDownload(url, name, packageName, iconUrl, resCloseIndex, adId)
            }
        }
        // This path reports a show event before the image is displayed; showOldSelfAd reports
        // none.
        EventReporter.trackEvent(view!!.context, "flash_ziying_show")
        view!!.showSelfImage(imageUrl!!, adId)
    }

}
