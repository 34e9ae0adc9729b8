/*
 * Each call builds a default Gson; a null argument yields the text null.
 */
package com.dt.h5toolbox.utils

import com.google.gson.Gson

object JsonUtils {
    fun toJson(any: Any?): String = Gson().toJson(any)
}
