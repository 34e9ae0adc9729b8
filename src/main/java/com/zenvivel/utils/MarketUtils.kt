/*
 * isSupported checks the device maker, and openMarket sends a market details link for a package to
 * one fixed store app. The two shared helpers below also serve the other store objects in this
 * package.
 */
package com.zenvivel.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build

/** Huawei and Honor devices: their AppGallery. */
object MarketUtils {
    fun isSupported() = isMaker("huawei", "honor")

    fun openMarket(activity: Activity?, pkg: String) = openVendorMarket(activity, pkg, "com.huawei.appmarket")
}

/**
 * A case-insensitive match on either manufacturer or brand, so one matching field is enough.
 */
internal fun isMaker(vararg makers: String): Boolean =
    makers.any { Build.MANUFACTURER.equals(it, true) || Build.BRAND.equals(it, true) }

/** Opens the app's page in the given store (nothing happens when that store is missing). */
internal fun openVendorMarket(activity: Activity?, pkg: String, storePackage: String) {
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg"))
        intent.setPackage(storePackage)
        // A null activity starts nothing; any failure to start is caught and only printed.
        activity?.startActivity(intent)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
