/*
 * Presenter lifecycle: attach a view, fetch the splash data, detach the view.
 */
package com.vallelia.news.splashlibrary.contract

abstract class SplashPresenterBase {
    abstract fun attachView(view: SplashContract)
    abstract fun detachView()
    abstract fun fetchSplashData()
}
