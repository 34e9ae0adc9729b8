/*
 * Same pattern as MarketUtils: isMaker matches three maker names, and openVendorMarket opens this
 * store's page for pkg.
 */
package com.zenvivel.utils

import android.app.Activity

/** Xiaomi, Redmi and POCO devices: the Xiaomi app store. */
object MarketUtilsLast {
    fun isSupported() = isMaker("xiaomi", "redmi", "poco")

    fun openMarket(activity: Activity?, pkg: String) = openVendorMarket(activity, pkg, "com.xiaomi.market")
}
