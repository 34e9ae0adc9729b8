/*
 * Same pattern as MarketUtils: isMaker matches three maker names, and openVendorMarket opens this
 * store's page for pkg.
 */
package com.zenvivel.utils

import android.app.Activity

/** OPPO, OnePlus and realme devices: the OPPO app market. */
object OppoUtils {
    fun isOppoDevice() = isMaker("oppo", "oneplus", "realme")

    fun openMarket(activity: Activity?, pkg: String) = openVendorMarket(activity, pkg, "com.heytap.market")
}
