// Stand-in for the app-promotion (app wall) service's settings (the service can't be had here):
// holds the title, colours and back icon that AppWallActivity shows.
package com.sydo.appwall

class AppWallConfig private constructor() {
    var title: String = ""
    var titleColor: String = "#ffffff"
    var toolbarColor: String = "#303F9F"
    var backIcon: Int = 0

    companion object {
        private val INSTANCE = AppWallConfig()

        fun getInstance(): AppWallConfig = INSTANCE
    }
}
