/*
 * Same pattern as MarketUtils: isMaker picks the devices, and openVendorMarket opens this store's
 * page for pkg.
 */
package com.zenvivel.utils

import android.app.Activity

/** vivo and iQOO devices: the vivo app store. */
object VivoUtils {
    fun isVivoDevice() = isMaker("vivo", "iqoo")

    fun openMarket(activity: Activity?, pkg: String) = openVendorMarket(activity, pkg, "com.bbk.appstore")
}
