/*
 * Shows a splash ad inside the builder's container and reports one outcome (success, skip, fail or
 * click) to the builder's callback. Constructing the view inflates and attaches the layout.
 * start() then checks the network, asks the presenter for splash data and starts a once-per-second
 * countdown on a main-thread handler. The presenter calls back into showSdkAd or the showSelf
 * methods, which render either a third-party SDK ad in the other layout or a self-hosted image;
 * SDK failures ask the presenter to retry while at least two seconds remain. Outcomes go through
 * dispatchCallback, which stops the countdown, notifies the callback and releases the views.
 */
package com.vallelia.news.splashlibrary.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import api.download.API_DownloadMgr
import api.txSplash.Splash_API_BD
import api.txSplash.Splash_API_KS
import api.txSplash.Splash_API_TT
import api.txSplash.Splash_API_TX
import api.webview.API_WebView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.zenvivel.umlibrary.EventReporter
import com.zenvivel.utils.AppInfo
import com.zenvivel.utils.NetUtils
import com.vallelia.news.splashlibrary.R
import com.vallelia.news.splashlibrary.contract.SplashContract
import com.vallelia.news.splashlibrary.presenter.SplashPresenter
import com.vallelia.news.splashlibrary.util.SplashUtil

import java.io.File
import java.util.HashMap

/**
 * Serves as the view side of SplashContract: the presenter, attached in initViews, drives it by
 * calling showSdkAd or the showSelf methods once it has splash data.
 */
internal class SplashView constructor(private val splashBuilder: SplashAdBuilder) : SplashContract {

    /**
     * Always the application context of the builder's context; the !! throws if the builder has no
     * context, and every report and Glide load here goes through this getter.
     */
    override val context: Context
        get() = splashBuilder.context!!.applicationContext
    /**
     * Set only by the own skip button; the SDK dismissal handlers check it so that a dismissal
     * after a skip does not also report success.
     */
    private var skipped = false
    private var presenter: SplashPresenter? = null
    private lateinit var mInflater: LayoutInflater
    private lateinit var mSkipBtn: TextView
    private lateinit var mAdImg: ImageView
    private lateinit var mIdoImg: ImageView
    private lateinit var mAppName: TextView
    private lateinit var mAppIcon: ImageView
    private lateinit var mBottomLayout: LinearLayout
    private lateinit var mOtherLayout: FrameLayout
    private lateinit var mSpView: View
    /**
     * One countdown tick per second. Countdown starts at 6 and the first tick is posted
     * immediately, so the label shows 5 down to 0 and the outcome is dispatched on the seventh
     * tick, about six seconds after start.
     */
    private val tickDelay = 1000 //ms
    /**
     * Seconds left on the skip label; the SDK failure handlers also read it and retry only while
     * it is at least 2.
     */
    private var countdown = 6
    /**
     * The countdown and the delayed click dispatches all run on this main-thread handler, so
     * releaseViews can cancel them in one call.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Outcome dispatched when the countdown runs out; showSelfImage sets it to success after its
     * image loads.
     */
    private var status = "SplashSuccess"


    /**
     * Each run either finishes with status once the count has reached zero, or decrements, updates
     * the label and reschedules itself. SDK ads that take over the timing stop this fallback by
     * removing it from the handler.
     */
    private val countdownRunnable: Runnable = object : Runnable {
        override fun run() {
            if (countdown == 0) {
                dispatchCallback(status)
            } else {
                countdown--
                updateSkipText(countdown)
                handler.postDelayed(this, tickDelay.toLong())
            }
        }
    }

    /**
     * Construction already inflates the layout and adds it to the container, before start is
     * called.
     */
    init {
        initViews()
    }

    /**
     * Reports the message under flash_failed and ends the splash as a failure; the SDK handlers
     * route here when too little time is left for a retry.
     */
    override fun onError(msg: String) {
        //errorReport
        Log.e("DOSPLASH", msg)
        val map = HashMap<String, String>()
        map["error"] = msg
        EventReporter.trackEventWithMap(context, "flash_failed", map)

        dispatchCallback("SplashFail")
    }

    /**
     * Hides the bottom bar only when the builder asks for it; called once an ad actually shows.
     */
    private fun hideBottomLayout() {
        if (splashBuilder.isHideBottomLayout) mBottomLayout.visibility = View.GONE
    }


    @SuppressLint("SetTextI18n")
    private fun initViews() {
        if (presenter == null) {
            presenter = SplashPresenter()
        }
        mInflater = LayoutInflater.from(splashBuilder.context)
        mSpView = mInflater.inflate(R.layout.splash_layout, null)
        mAppIcon = mSpView.findViewById(R.id.bottom_appIcon)
        mAppIcon.setImageBitmap(AppInfo.getAppIcon(context, context.packageName))
        mAdImg = mSpView.findViewById(R.id.GGImg)
        mIdoImg = mSpView.findViewById(R.id.idoImg)
        mAppName = mSpView.findViewById(R.id.bottom_appName)
        mSkipBtn = mSpView.findViewById(R.id.skipText)
        mBottomLayout = mSpView.findViewById(R.id.bottomLayout)
        mOtherLayout = mSpView.findViewById(R.id.otherLayout)

        setupSkipButton()
        applyBackground()

        mAppName.text = AppInfo.getAppName(context)

        // The ido image and the app name are alternatives: when the image is hidden the name is
        // forced visible; otherwise the name keeps the visibility set in the layout.
        if (!splashBuilder.isIdoVisible) {
            mIdoImg.visibility = View.GONE
            mAppName.visibility = View.VISIBLE
        } else {
            mIdoImg.visibility = View.VISIBLE
        }

        presenter?.attachView(this)
        splashBuilder.splashContainer.addView(mSpView)
    }


    /**
     * Puts the builder's background resource behind the ad image, so it is on screen before any ad
     * loads.
     */
    private fun applyBackground() {

        splashBuilder.backgroundRes()
        mAdImg.setBackgroundResource(splashBuilder.backgroundRes())

    }

    /**
     * Sets skipped before dispatching, so a later SDK dismissal does not also report success;
     * showSelfImage registers this same listener again.
     */
    private fun setupSkipButton() {
        mSkipBtn.setOnClickListener {
            skipped = true
            //report logic
            EventReporter.trackEvent(context, "flash_skip")
            dispatchCallback("SplashSkip")
        }
    }

    /**
     * Detaches the presenter, empties the SDK container, cancels every pending handler message
     * (delayed click dispatches included) and lets the builder release. An exception is not thrown
     * on; it is reported under flash_failed with the file, line and method of its first stack
     * frame.
     */
    private fun releaseViews() {
        try {
            presenter?.detachView()
            mOtherLayout.removeAllViews()
            handler.removeCallbacksAndMessages(null)
            splashBuilder.release()

        } catch (e: Exception) {
            e.printStackTrace()
            val stackTraceElement = e.stackTrace[0]
            val map = HashMap<String, String>()
            map["detachError"] = "File=" + stackTraceElement.fileName + "-Line=" + stackTraceElement.lineNumber + "-Method=" + stackTraceElement.methodName
            EventReporter.trackEventWithMap(context, "flash_failed", map)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateSkipText(seconds: Int) {
        countdown = seconds
        mSkipBtn.text = String.format("跳过 %d", seconds)
    }

    /**
     * Does nothing, not even releasing, when the builder has no callback. Otherwise it stops the
     * countdown and maps the result string to one callback method; an unknown string calls none.
     * It then releases the views. Because releasing clears the handler, a click dispatch still
     * waiting out its 500 ms is dropped if another outcome arrives first.
     */
    private fun dispatchCallback(result: String) {
        if (splashBuilder.callback != null) {
            handler.removeCallbacks(countdownRunnable)
            when (result) {
                "SplashSuccess" -> {
                    splashBuilder.callback?.onSuccess()
                }
                "SplashSkip" -> {
                    splashBuilder.callback?.onSkip()
                }
                "SplashFail" -> {
                    splashBuilder.callback?.onFail()
                }
                "SplashClick" -> {
                    splashBuilder.callback?.onClick()
                }
            }
            releaseViews()
        }
    }


    /**
     * Call after construction. Without a network it fails at once and never asks the presenter.
     * Otherwise the countdown is posted immediately, so it runs alongside the data fetch and ends
     * the splash if no ad stops it.
     */
    fun start() {
        if (NetUtils.isNetworkAvailable(context)) {
            //report
            EventReporter.trackEvent(context, "flash_start")
            presenter!!.fetchSplashData()
            handler.post(countdownRunnable)
        } else {
            //report
            EventReporter.trackEvent(context, "no_internet")
            Log.e("DOSPLASH", "No NetWork")
            dispatchCallback("SplashFail")
        }
    }

    /**
     * Picks an SDK wrapper by adType; showMode and downloadMode reach only the TOUTIAO branch. An
     * unknown type does nothing and leaves the countdown to finish. A missing SDK instance asks
     * the presenter to retry, and so does an empty position ID for GDT and TOUTIAO.
     */
    override fun showSdkAd(adType: String, showMode: Int, downloadMode: Int) {
        // Shared by all listener callbacks of this call. Once a click is seen, dismissal no longer
        // reports success, since the click itself is dispatched 500 ms later.
        var clicked = false
        when (adType) {
            "GDT", "FIRST_GDT" -> {
                val instance = Splash_API_TX.getInstance()
                if (instance != null) {
                    if (!splashBuilder.gdtPosId.isNullOrEmpty()) {
                        instance.SplashTx(mOtherLayout, splashBuilder.gdtPosId, object : Splash_API_TX.SplashListener {
                            override fun onLoaded() {
                                //report logic
                                EventReporter.trackEvent(context, "gdt_pullsucceed")

                            }

                            // Once the SDK ad is on screen its own timing takes over, so the
                            // fallback countdown is stopped.
                            override fun onPresent() {
                                handler.removeCallbacks(countdownRunnable)
                                hideBottomLayout()
                            }

                            override fun onClick() {
                                //report logic
                                clicked = true
                                EventReporter.trackEvent(context, "gdt_click")
                                // The click is reported after 500 ms rather than at once; if
                                // releaseViews runs first, this pending dispatch is cleared.
                                handler.postDelayed(object : Runnable {
                                    override fun run() {
                                        Log.e("DOSPLASH", "onClick")
                                        dispatchCallback("SplashClick")
                                    }
                                }, 500)

                            }

                            override fun onDismissed() {
                                //report logic
                                EventReporter.trackEvent(context, "gdt_show")
                                if (!clicked && !skipped) dispatchCallback("SplashSuccess")
                            }

                            override fun onFailed(code: String, msg: String) {
                                Log.e("DOSPLASH", "GDTFail:" + code + ":" + msg)

                                //errorReport
                                val map = HashMap<String, String>()
                                map["error"] = "$code:$msg"
                                EventReporter.trackEventWithMap(context, "gdt_pullfailed", map)

                                // Retries only while two or more seconds remain: a failure at
                                // countdown 3 retries, while a failure at 1 fails the splash.
                                if (countdown >= 2) {
                                    presenter?.retry()
                                } else {
                                    onError("GdtFail Time is less than 2 seconds")
                                }
                            }
                        })


                    } else {
                        Log.e("DOSPLASH", "No GDT PosID")
                        presenter?.retry()

                    }

                } else {
                    Log.e("DOSPLASH", "No GDT SDK")
                    presenter?.retry()
                }
            }

            "BAIDU" -> {
                val instance = Splash_API_BD.getInstance()
                if (instance != null) {
                    // The Baidu IDs are passed without the emptiness check used in the GDT branch.
                    instance.LoadSplash(mOtherLayout, splashBuilder.baiduAppId, splashBuilder.baiduPosId, object : Splash_API_BD.SplashListener {
                        override fun onPresent() {
                            //report
                            EventReporter.trackEvent(context, "bd_pullsucceed")
                            handler.removeCallbacks(countdownRunnable)
                            hideBottomLayout()

                        }

                        override fun onFailed(msg: String?) {
                            //report
                            val map = HashMap<String, String>()
                            map["error"] = msg.toString()
                            EventReporter.trackEventWithMap(context, "bd_pullfailed", map)

                            if (countdown >= 2) {
                                presenter?.retry()
                            } else {
                                onError("BDFail Time is less than 2 seconds")
                            }
                        }


                        override fun onClick() {
                            //report logic
                            clicked = true
                            EventReporter.trackEvent(context, "bd_click")

                            handler.postDelayed(object : Runnable {
                                override fun run() {
                                    Log.e("DOSPLASH", "onClick")
                                    dispatchCallback("SplashClick")
                                }
                            }, 500)
                        }

                        override fun onLpClosed() {

                        }

                        override fun onDismissed() {
                            if (!clicked && !skipped) dispatchCallback("SplashSuccess")
                        }

                    })
                } else {
                    presenter?.retry()
                }
            }

            "TOUTIAO" -> {
                val instance = Splash_API_TT.getInstance()
                if (instance != null) {
                    if (!splashBuilder.toutiaoPosId.isNullOrEmpty()) {
                        // This SDK takes the context instead of a container and hands its view
                        // back in onLoaded.
                        instance.LoadSplash(context, splashBuilder.toutiaoAppId,
                                splashBuilder.toutiaoPosId, showMode, downloadMode, SplashUtil.defaultSize(), object : Splash_API_TT.SplashListener {
                            override fun onSkip() {

                                //report logic
                                EventReporter.trackEvent(context, "jrtt_skip")
                                dispatchCallback("SplashSkip")
                            }

                            override fun onShow(view: View?, type: Int) {
                                //report logic
                                EventReporter.trackEvent(context, "jrtt_show")

                            }

                            // Hides the own skip button, stops the countdown and replaces whatever
                            // is in the other layout with the SDK view.
                            override fun onLoaded(view: View?) {
                                //report
                                EventReporter.trackEvent(context, "jrtt_pullsucceed")
                                mSkipBtn.visibility = View.GONE
                                handler.removeCallbacks(countdownRunnable)
                                hideBottomLayout()
                                mOtherLayout.removeAllViews()
                                mOtherLayout.addView(view)

                            }

                            // This SDK signals the end of its display here instead of through a
                            // dismissal callback.
                            override fun onTimeOver() {
                                if (!clicked && !skipped) dispatchCallback("SplashSuccess")
                            }

                            override fun onError(code: Int, message: String?) {
                                Log.e("DOSPLASH", "JRTTError:" + code + " " + message)
                                //errorReport
                                val map = HashMap<String, String>()
                                map["error"] = "$code:$message"
                                EventReporter.trackEventWithMap(context, "jrtt_pullfaild", map)
                                if (countdown >= 2) {
                                    presenter?.retry()
                                } else {
                                    onError("JRTTFail Time is less than 2 seconds")
                                }
                            }

                            override fun onClicked(view: View?, type: Int) {
                                //report logic
                                EventReporter.trackEvent(context, "jrtt_click")
                                clicked = true
                                handler.postDelayed(object : Runnable {
                                    override fun run() {
                                        dispatchCallback("SplashClick")
                                    }
                                }, 500)

                            }

                            // A load timeout fails the splash directly, without the countdown
                            // check used in onError.
                            override fun onTimeout() {
                                //report logic
                                EventReporter.trackEvent(context, "jrtt_timeout")
                                onError("jrtt_timeout")
                            }

                        })

                    } else {
                        Log.e("DOSPLASH", "No JRTT PosID")
                        presenter?.retry()
                    }
                } else {
                    Log.e("DOSPLASH", "No JRTT SDK")
                    presenter?.retry()
                }
            }

            "KS" -> {
                val instance = Splash_API_KS.getInstance()
                if (instance != null) {

                    // The KS position ID is passed without an emptiness check.
                    instance.loadSplashKS(mOtherLayout, splashBuilder.ksNativePosID, object : Splash_API_KS.SplashListener {
                        override fun onPresent() {
                            //report logic
                            EventReporter.trackEvent(context, "ks_show")

                            handler.removeCallbacks(countdownRunnable)
                            hideBottomLayout()
                        }

                        override fun onFailed(errorCode: Int, msg: String) {
                            Log.e("DOSPLASH", "KSError:" + errorCode + " " + msg)
                            //errorReport
                            val map = HashMap<String, String>()
                            map["error"] = "$errorCode:$msg"
                            EventReporter.trackEventWithMap(context, "ks_pullfailed", map)
                            if (countdown >= 2) {
                                presenter?.retry()
                            } else {
                                onError("KSFail Time is less than 2 seconds")
                            }
                        }

                        override fun onClick() {
                            //report logic
                            clicked = true
                            EventReporter.trackEvent(context, "ks_click")
                            handler.postDelayed(object : Runnable {
                                override fun run() {
                                    Log.e("DOSPLASH", "onClick")
                                    dispatchCallback("SplashClick")
                                }
                            }, 500)

                        }

                        override fun onDismissed() {
                            if (!clicked && !skipped) dispatchCallback("SplashSuccess")
                        }

                        // Hides the own skip button as soon as the ad loads; the countdown is
                        // stopped only later, in onPresent.
                        override fun onLoaded() {
                            mSkipBtn.visibility = View.GONE
                            //report logic
                            EventReporter.trackEvent(context, "ks_pullsucceed")
                        }

                        override fun onSkipped() {
                            dispatchCallback("SplashSkip")
                        }

                        override fun onDownloadTipsDismiss() {
                            //report logic
                            EventReporter.trackEvent(context, "ks_download_tip_dismiss")
                            // The reverse of onDismissed: it reports success only after a click,
                            // provided the user did not skip.
                            if (clicked && !skipped) dispatchCallback("SplashSuccess")
                        }

                        override fun onDownloadTipsShow() {

                            //report logic
                            EventReporter.trackEvent(context, "ks_download_tip_show")

                        }

                        override fun onDownloadTipsCancel() {

                            //report logic
                            EventReporter.trackEvent(context, "ks_download_tip_cancel")

                        }

                    })


                } else {
                    presenter?.retry()
                }
            }

            else -> {
            }
        }
    }

    /**
     * Loads the self-hosted image into mAdImg. The countdown keeps running, so a successful load
     * ends as status when the count runs out, unless the user skips or clicks first.
     */
    override fun showSelfImage(url: String, id: String) {

        Glide.with(context)
                .load(url)
                .listener(object : RequestListener<Drawable> {
                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {

                        mSkipBtn.visibility = View.VISIBLE
                        mIdoImg.visibility = View.GONE

                        setupSkipButton()
                        hideBottomLayout()

                        //report
                        val map = HashMap<String, String>()

                        map["AdId"] = id
                        EventReporter.trackEventWithMap(context, "flash_show", map)

                        // Any drawable that is not a bitmap is treated as an animated GIF and
                        // limited to one loop; a drawable of another type fails the cast, and the
                        // exception is only printed.
                        try {
                            if (resource !is BitmapDrawable)
                                (resource as GifDrawable?)?.setLoopCount(1)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        status = "SplashSuccess"

                        // Returning false lets Glide go on and set the drawable on mAdImg itself.
                        return false
                    }

                    // A failed load ends the splash through onError; returning false lets Glide go
                    // on to the target's own failure handling.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        Log.e("DOSPLASH", context.getString(R.string.loadimgerror))
                        onError("flash_ziying_failed")
                        return false
                    }

                }).into(mAdImg)
    }

    /**
     * Only installs the click listener on the ad image; the download starts when the user clicks.
     */
    override fun showSelfDownload(fileUrl: String, titleName: String, packageName: String, iconUrl: String, key: Int, id: String) {

        mAdImg.setOnClickListener {
            val clickMap = HashMap<String, String>()
            clickMap[key.toString()] = id
            EventReporter.trackEventWithMap(context, "flash_click", clickMap)
            // The click is dispatched, releasing the views, before the download or the browser is
            // started.
            dispatchCallback("SplashClick")
            if (API_DownloadMgr.getInstance() != null) {
                //下载
                val path = Environment.getExternalStorageDirectory().toString() + File.separator + "IBOX/download/"
                val downloadDir = File(path)
                if (!downloadDir.exists()) {
                    downloadDir.mkdirs()
                }
                // Names the file after the package and the current epoch seconds: package a.b at
                // 1234567 ms gives a.b_1234.apk. Taking name drops any directory part.
                val fileName = File(packageName + "_" + (System.currentTimeMillis() / 1000).toString() + ".apk").name
                val savePath = path + fileName

                API_DownloadMgr.getInstance().addNewDownload(fileUrl, titleName, savePath, packageName, iconUrl, true, null, API_DownloadMgr.DL_TYPE.Flash, context)
            } else {
                // Without the download manager, the file URL is handed to NetUtils.openUrl
                // instead.
                NetUtils.openUrl(context, fileUrl)
            }
        }
    }

    /**
     * Same click reporting as showSelfDownload, but the target is a page: an in-app web view when
     * that API is available, otherwise NetUtils.openUrl.
     */
    override fun showSelfOpen(url: String, key: Int, id: String) {
        mAdImg.setOnClickListener {
            val clickMap = HashMap<String, String>()
            clickMap[key.toString()] = id
            EventReporter.trackEventWithMap(context, "flash_click", clickMap)
            dispatchCallback("SplashClick")
            if (API_WebView.getInstance() != null) {
                API_WebView.getInstance().startWebViewActivity(context, url)
            } else {

                NetUtils.openUrl(context, url)
            }

        }
    }


}
