/*
 * Hashes text for the page and builds two JSON objects from maps; mapOf keeps insertion order, so
 * the keys appear as listed.
 */
package com.dt.h5toolbox.utils

import android.content.Context
import android.os.Build
import com.zenvivel.utils.AppInfo
import com.zenvivel.utils.DeviceInfo
import java.security.MessageDigest

/**
 * getSHA256StrJava turns each of the 32 digest bytes, negative ones included, into two hex digits,
 * 64 characters in all; sdk goes out as a JSON number.
 */
object Utils {
    /** Lower-case hex SHA-256 of the UTF-8 text. */
    fun getSHA256StrJava(str: String): String =
        MessageDigest.getInstance("SHA-256").digest(str.toByteArray(Charsets.UTF_8))
            .joinToString("") { String.format("%02x", it) }

    /** This app's identity for the page, as JSON. */
    fun uploadXGInfo(context: Context): String = JsonUtils.toJson(
        mapOf(
            "packageName" to context.packageName,
            "versionCode" to AppInfo.getVersionCode(context),
            "versionName" to AppInfo.getVersionName(context),
            "channel" to DeviceInfo.getChannel(context),
            "deviceId" to DeviceInfo.getDeviceId(context)
        )
    )

    /** The device's facts for the page, as JSON. */
    fun uploadInfo(context: Context): String = JsonUtils.toJson(
        mapOf(
            "deviceId" to DeviceInfo.getDeviceId(context),
            "brand" to Build.BRAND,
            "model" to Build.MODEL,
            "sdk" to Build.VERSION.SDK_INT
        )
    )
}
