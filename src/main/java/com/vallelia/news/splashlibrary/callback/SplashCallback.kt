/*
 * SplashModelImpl calls at most one of these per fetch, always on the main thread.
 */
package com.vallelia.news.splashlibrary.callback

/** Answer of a splash data fetch: the response text, or why there is none. */
interface SplashCallback {
    fun onFail(errMsg: String)
    fun onSuccess(responseJson: String)
}
