/*
 * Hosts the single X5 web view that shows the H5 box page, and gives pages a JavaScript bridge
 * under JSNAME. After each page finishes loading, it may offer a desktop-shortcut dialog for the
 * icon bean that KWebvJSInterface left in a static field. onCreate runs initView before initData,
 * because initData uses the static sWebView that initView assigns. The dialog waits for the icon
 * download plus a five-second delay, and the back and destroy paths can cancel it through
 * stopDialog. Page visits, notification launches, dialog shows and confirms, and install results
 * are all reported through EventReporter.
 */
package com.dt.h5toolbox

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.zenvivel.umlibrary.EventReporter
import com.zenvivel.webview.x5.X5WebView
import com.dt.h5toolbox.bean.CIconBean
import com.dt.h5toolbox.download.DownloadManager
import com.dt.h5toolbox.global.SharedPre
import com.dt.h5toolbox.view.CreateIconDialog
import com.idoabout.body.Auto
import com.lzy.okgo.OkGo
import com.lzy.okgo.cache.CacheMode
import com.lzy.okgo.callback.BitmapCallback
import com.lzy.okgo.model.Response
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings

class KWebvActivity : AppCompatActivity(), View.OnClickListener {

    private var mContext: Context? = null
    var stopDialog = false
    private var mRlroot: RelativeLayout? = null
    private var mLlreflesh: LinearLayout? = null

    private var mBackImgBtn: ImageButton? = null
    private var mSettingBtn: ImageButton? = null
    /**
     * Decides what the settings button opens; it stays JUMP_INNER_APP when the intent carries no
     * "jumpType" extra.
     */
    private var jumpType = JUMP_INNER_APP
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.h5b_main_layout)
        mContext = this
        // initView must come first, since it assigns sWebView and initData dereferences it with
        // !!.
        initView()
        initData()
        if (intent != null) {
            // This is read after initData has already started the page load, so it affects only
            // the settings button and the notification click event.
            jumpType = intent.getIntExtra("jumpType", JUMP_INNER_APP)
            if (jumpType == JUMP_FROM_NOTIFCATION) {
                EventReporter.trackEvent(this, "notih5box_click")
            }
        }
    }


    private fun initData() {
        try {
            val webViewCallBack: X5WebView.WebViewCallBack = object : X5WebView.WebViewCallBack {
                override fun onPageFinished() {
                    // The bean is consumed once: clearing it after offering the dialog stops later
                    // page-finished callbacks from offering the same shortcut again.
                    if (KWebvJSInterface.cIconBean != null) {
                        alertCreateIconDialog(KWebvJSInterface.cIconBean!!)
                        KWebvJSInterface.cIconBean = null
                    }
                }
            }
            // All setup shares one try block, so if sWebView is null the first !! throws, the
            // remaining settings and loadUrl are skipped, and only a stack trace is printed.
            sWebView!!.setWebViewClient(X5WebView.MyWebViewClient(webViewCallBack))
            sWebView!!.setWebChromeClient(WebChromeClient())
            sWebView!!.addJavascriptInterface(
                KWebvJSInterface(applicationContext, this),
                JSNAME
            )
            // LOAD_NO_CACHE makes each load go to the network; the app cache limit is 1024 * 1024
            // * 30 = 31,457,280 bytes.
            sWebView!!.settings.setCacheMode(WebSettings.LOAD_NO_CACHE)
            sWebView!!.settings.setAppCacheMaxSize(1024 * 1024 * 30L)
            // Pages loaded from file URLs are denied access to other file URLs and to other
            // origins.
            sWebView!!.settings.setAllowFileAccessFromFileURLs(false)
            sWebView!!.settings.setAllowUniversalAccessFromFileURLs(false)
            // KWebvWebInterface holds the same instance; onDestroy calls its destroyWebView before
            // destroying the view here.
            KWebvWebInterface.mWebView = sWebView
            sWebView!!.loadUrl(BASE_PATH)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun initView() {
        mRlroot = findViewById(R.id.rl_root)
        sWebView = findViewById<X5WebView>(R.id.x5webview)
        mLlreflesh = findViewById(R.id.ll_reflesh)
        mBackImgBtn = findViewById(R.id.ibtn_back)
        mSettingBtn = findViewById(R.id.ibtn_setting)

        // All three views route to onClick, which dispatches on the view id.
        mSettingBtn!!.setOnClickListener(this)
        mLlreflesh!!.setOnClickListener(this)
        mBackImgBtn!!.setOnClickListener(this)
    }

    private fun reload() {
        // Loads BASE_PATH again rather than the current URL, so any navigation inside the page is
        // lost.
        sWebView!!.loadUrl(BASE_PATH)
    }

    fun alertCreateIconDialog(cIconBean: CIconBean) {
        // Reset for a new offer. onBackPressed and onDestroy set it to true to cancel an offer
        // that is still pending.
        stopDialog = false
        // The prompt is HTML with the bean name wrapped in a coloured font tag, and
        // CreateIconDialog receives it as is.
        val text: String = "建议在桌面创建快捷方式，方便以后浏览<font color='#fe653c'>${cIconBean.name}</font>";
        // The dialog is scheduled only inside onSuccess, so nothing is offered unless the icon
        // bitmap downloads.
        val request = OkGo.get<Bitmap>(cIconBean.icon)
        request.cacheMode(CacheMode.DEFAULT)
        request.execute(object : BitmapCallback() {
            public override fun onSuccess(response: Response<Bitmap?>?) {
                // Offer the shortcut dialog five seconds after the icon has loaded
                Handler().postDelayed({
                    // Checked when the delay fires, so a back press or destroy during the 5
                    // seconds suppresses the dialog.
                    if (!stopDialog) {
                        // h5_popup is reported when the dialog is shown and h5_popup_create only
                        // on confirm, both keyed by the same url.
                        analyDialogShow(cIconBean.url)
                        CreateIconDialog(mContext, R.style.dialog, text, object : CreateIconDialog.OnCloseListener {
                            override fun onClick(dialog: Dialog, confirm: Boolean) {
                                // A non-confirm click neither records nor dismisses anything here;
                                // the dialog's own handling decides what happens next.
                                if (confirm) {
                                    analyDialogCreate(cIconBean.url)
                                    // The bean id, not its url, is what gets stored through
                                    // setCreateIconUrl.
                                    SharedPre.setCreateIconUrl(mContext!!, cIconBean.id)
                                    dialog.dismiss()
                                }
                            }
                        }).show()
                    }
                }, 1000 * 5.toLong())
            }
        })

    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ll_reflesh -> reload()
            // Like onBackPressed, this steps back in web history when it can and otherwise
            // finishes via super.onBackPressed, but it leaves stopDialog unchanged and swallows
            // any exception.
            R.id.ibtn_back -> try {
                if (sWebView == null) {
                    super.onBackPressed()
                    return
                }
                if (sWebView!!.canGoBack()) {
                    sWebView!!.goBack()
                    return
                } else {
                    super.onBackPressed()
                    return
                }
            } catch (e: Exception) {
                return
            }
            R.id.ibtn_setting -> {
                // jumpType values other than these two make the settings button do nothing.
                if (jumpType == JUMP_INNER_APP) {
                    Auto.with(this).show()
                } else if (jumpType == JUMP_FROM_NOTIFCATION) {
                    // Opens whatever activity answers the implicit action
                    // "com.notification.setting"; this throws if none does.
                    startActivity(Intent("com.notification.setting"))
                }
            }

        }
    }

    fun analyDialogCreate(url: String) {
        val map = mutableMapOf<String, String>();
        map.put("url", url)
        EventReporter.trackEventWithMap(mContext!!, "h5_popup_create", map)
    }

    fun analyDialogShow(url: String) {
        val map = mutableMapOf<String, String>();
        map.put("url", url)
        EventReporter.trackEventWithMap(mContext!!, "h5_popup", map)
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume under the same page name; trackPageEnd ends the page before pausing
        // the session.
        EventReporter.trackPageEnd(this, "NewH5BoxActivity")
    }

    override fun onResume() {
        super.onResume()
        EventReporter.trackPageResume(this, "NewH5BoxActivity")
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 888 is handled: RESULT_OK maps to dl_install_ok, RESULT_FIRST_USER to
        // dl_install_cannel, and every other result code to dl_install_failed.
        if (requestCode == 888) {
            //安装成功
            if (resultCode == RESULT_OK) {
                EventReporter.trackEvent(this, "dl_install_ok")
            } else if (resultCode == RESULT_FIRST_USER) {
                EventReporter.trackEvent(this, "dl_install_cannel")
            } else {
                EventReporter.trackEvent(this, "dl_install_failed")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Set before teardown so a delayed dialog callback that fires later does nothing.
        stopDialog = true
        KWebvWebInterface.destroyWebView()
        DownloadManager.destroy()
        if (sWebView != null) {
            // The view is detached from the root before being destroyed, and the static reference
            // is cleared so the null checks in onClick and onBackPressed take the finish path.
            mRlroot!!.removeView(sWebView)
            sWebView!!.destroy()
            sWebView = null
        }
    }


    override fun onBackPressed() {
        sWebView?.let {
            if (it.canGoBack()) {
                it.goBack()
            } else {
                super.onBackPressed()
            }
        } ?: let {
            super.onBackPressed()
        }
        // Set after navigating, whether the web view went back in history or the activity
        // finished.
        stopDialog = true
    }

    /**
     * sWebView is static, so a second instance of this activity would overwrite it, and the first
     * one's onDestroy would destroy the shared view.
     */
    companion object {
        val JUMP_INNER_APP = 0
        var JUMP_FROM_NOTIFCATION = 1
            private set
        var sWebView: com.zenvivel.webview.x5.X5WebView? = null

        public var BASE_PATH = "https://wall.app.h5box.example:8080/#/"
            private set

        public var JSNAME = "NativeInterface"
            private set
    }
}
