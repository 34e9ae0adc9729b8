// Stand-in for the remote feature-switch service (not to be had here). Switch states come from
// the local file <app files dir>/kgs_switches.properties (lines such as "GJX=true"); a switch
// that the file does not name, or a missing file, is off. The answer is posted to the main
// thread as the service's would be.
package com.dtbus.ggs

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileInputStream
import java.util.Properties

class KGSManager(private val context: Context, private val pkg: String, private val id: String, private val version: String) {

    constructor(context: Context, pkg: String, channel: String, versionCode: Int) :
            this(context, pkg, channel, versionCode.toString())

    interface Listener {
        fun onSucess()
        fun onResult()
        fun onFailure()
    }

    fun initSwitchState(listener: Listener) {
        Handler(Looper.getMainLooper()).post {
            listener.onSucess()
            listener.onResult()
        }
    }

    companion object {
        const val FILE_NAME = "kgs_switches.properties"
        val WEBVIEW = "WEBVIEW"
        val TZL = "TZL"
        val GJX = "GJX"

        fun getKGStatus(name: String, context: Context): Boolean {
            val file = File(context.filesDir, FILE_NAME)
            if (!file.exists()) return false
            val props = Properties()
            FileInputStream(file).use { props.load(it) }
            return props.getProperty(name, "false").trim().toBoolean()
        }
    }
}
