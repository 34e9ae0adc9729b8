/*
 * Entry point for the H5 box screen: getBoxView creates and remembers one KWebView, and load,
 * setSettingOnClickLinster and destory act on that instance. load and the listener setter
 * dereference it with !!, so getBoxView must run first. jump2H5Box starts KWebvActivity with a
 * jumpType extra, and onStartView/onEndView report page start and end events.
 */
package com.dt.h5toolbox

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.WindowManager
import com.zenvivel.umlibrary.EventReporter
import com.dt.h5toolbox.global.Constants
import com.dt.h5toolbox.utils.Utils

object Kh5elf {
    val JUMP_INNER_APP = 0
    var JUMP_FROM_NOTIFCATION = 1
        private set
    private var mBView: KWebView? = null

    /**
     * Runs once, when the object is first accessed, before any of its methods.
     */
    init {
        Utils.getIpAddress()
    }

    fun getBoxView(activity: Activity): KWebView {
        // Each call replaces the remembered view, so later calls act only on the newest one.
        mBView = KWebView(activity)
        return mBView!!
    }

    fun destory() {
        if (mBView != null) {
            mBView!!.destory()
        }
    }

    fun initScreenSize(activity: Activity) {
        try {
            val manager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Screen size read from the default display is stored in Constants for later reads; a
            // failure leaves the previous values unchanged.
            @Suppress("DEPRECATION") val width = manager.defaultDisplay.width
            @Suppress("DEPRECATION") val height = manager.defaultDisplay.height
            Constants.SCREEN_WIDTH = width
            Constants.SCREEN_HEIGHT = height
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setSettingOnClickLinster(listener: View.OnClickListener) {
        mBView!!.setSettingOnClickListener(listener)
    }

    fun load(activity: Activity) {
        initScreenSize(activity)
        mBView!!.isFocusable = true
        mBView!!.requestFocus()
        mBView!!.load()
    }

    fun onStartView() {
        EventReporter.Analytics.onPageStart("NewH5BoxView")
    }

    fun onEndView() {
        EventReporter.Analytics.onPageEnd("NewH5BoxView")
    }

    fun jump2H5Box(context: Context, jumpType: Int) {
        val intent = Intent(context, KWebvActivity::class.java)
        intent.putExtra("jumpType", jumpType)
        // NEW_TASK lets a non-Activity context, such as an application context, start the screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
