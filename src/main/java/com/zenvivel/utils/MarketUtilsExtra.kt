/*
 * Same pattern as MarketUtils: isMaker picks the devices, and openVendorMarket opens this store's
 * page for pkg.
 */
package com.zenvivel.utils

import android.app.Activity

/** Meizu devices: the Meizu app store. */
object MarketUtilsExtra {
    fun isSupported() = isMaker("meizu")

    fun openMarket(activity: Activity?, pkg: String) = openVendorMarket(activity, pkg, "com.meizu.mstore")
}
