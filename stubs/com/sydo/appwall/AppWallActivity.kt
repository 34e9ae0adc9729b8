// Stand-in for the app-promotion (app wall) service's screen (the service can't be had here):
// a plain screen with a bar showing AppWallConfig's title, colours and back icon (back closes)
// and no promoted apps.
package com.sydo.appwall

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class AppWallActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = AppWallConfig.getInstance()
        val size = (56 * resources.displayMetrics.density).toInt()
        val bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.parseColor(config.toolbarColor))
        }
        val back = ImageView(this).apply {
            setImageResource(config.backIcon)
            setPadding(size / 4, size / 4, size / 4, size / 4)
            setOnClickListener { finish() }
        }
        bar.addView(back, LinearLayout.LayoutParams(size, size))
        bar.addView(TextView(this).apply {
            text = config.title
            textSize = 18f
            setTextColor(Color.parseColor(config.titleColor))
        })
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size))
        setContentView(root)
    }
}
