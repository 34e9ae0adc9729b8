package com.zenvivel.umlibrary

import android.content.Context
import android.util.Log
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.commonsdk.listener.OnGetOaidListener
import com.umeng.message.api.UPushAdApi

/**
 * Thin wrapper over the analytics and push SDK calls. Tracked events are also echoed to logcat,
 * but only while logEnabled is true.
 */
object EventReporter {

    private var tag = "MobclickAgent"
    private var logEnabled = false
    private var listener: AdEventListener? = null

    init {
        // Ad callback that logs push ad events and forwards them to the listener; it is not registered anywhere
        object : UPushAdApi.AdCallback {
            override fun onClicked(adType: UPushAdApi.AdType) {
                Log.i("UPush", "onClicked")
                listener?.onAdClicked(adType.name)
            }

            override fun onFailure(adType: UPushAdApi.AdType, message: String) {
                super.onFailure(adType, message)
                Log.i("UPush", "onFailure:$message")
                listener?.onFailure(adType.name, message)
            }

            override fun onShow(adType: UPushAdApi.AdType) {
                Log.i("UPush", "onShow")
                listener?.onAdShown(adType.name)
            }
        }
    }

    /**
     * Passes the user's consent answer to UMConfigure.
     */
    fun submitPolicyGrant(application: Context, granted: Boolean) {
        UMConfigure.submitPolicyGrantResult(application, granted)
    }

    fun initialize(application: Context) {
        UMConfigure.init(application, 1, null)
        // In manual mode pages are reported only through the onPageStart and onPageEnd calls
        // below, so every screen must call them itself.
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL)
        UMConfigure.setProcessEvent(true)

        //获取oaid
        UMConfigure.getOaid(application, OaidLogger)
    }

    fun setLogEnabled(enabled: Boolean) {
        UMConfigure.setLogEnabled(enabled)
        // The flag also turns on the local echo in trackEvent and trackEventWithMap.
        logEnabled = enabled
    }

    private object OaidLogger : OnGetOaidListener {
        override fun onGetOaid(oaid: String?) {
            Log.e("UPush", "oaid=$oaid")
        }
    }

    fun killProcess(context: Context) {
        MobclickAgent.onKillProcess(context)
    }

    fun trackResume(context: Context) {
        MobclickAgent.onResume(context)
    }

    fun trackPause(context: Context) {
        MobclickAgent.onPause(context)
    }

    fun trackPageStart(pageName: String) {
        MobclickAgent.onPageStart(pageName)
    }

    fun trackPageEnd(pageName: String) {
        MobclickAgent.onPageEnd(pageName)
    }


    /**
     * Page start comes before onResume here. The paired trackPageEnd overload reverses this,
     * ending the page before onPause.
     */
    fun trackPageResume(context: Context, pageName: String) {
        MobclickAgent.onPageStart(pageName)
        MobclickAgent.onResume(context)
    }

    fun trackPageEnd(context: Context, pageName: String) {
        MobclickAgent.onPageEnd(pageName)
        MobclickAgent.onPause(context)
    }

    fun trackEvent(context: Context, statisticsName: String) {
        MobclickAgent.onEvent(context, statisticsName)
        if (logEnabled) {
            Log.e(tag, "val:[$statisticsName]")
        }
    }

    fun trackEventWithMap(context: Context, statisticsName: String, map: Map<String, String>) {
        MobclickAgent.onEvent(context, statisticsName, map)
        if (logEnabled) {
            // Example: {"url" -> "a"} under "h5_popup" logs "map:h5_popup-[url -> a]," with a
            // trailing comma. An empty map logs "map:h5_popup-".
            val buffer = StringBuffer()
            for ((key, value) in map) {
                buffer.append("[").append(key).append(" -> ").append(value).append("],")
            }

            Log.e(tag, "map:$statisticsName-$buffer")
        }
    }

    /**
     * Ad types are passed as the enum constant name.
     */
    interface AdEventListener {
        fun onAdShown(adType: String)
        fun onAdClicked(adType: String)
        fun onFailure(adType: String, cause: String)
    }

}
