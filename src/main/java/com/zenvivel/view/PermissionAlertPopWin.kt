/*
 * Builds a non-focusable, full-width, wrap-content popup from the permission alert layout, sets
 * its message and button label, and forwards button clicks to a callback.
 */
package com.zenvivel.view

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import com.zenvivel.procommon.R

class PermissionAlertPopWin(mContext: Context?, val msg: String, btnName: String = "同意", var itemsOnClick: onClickCallback?) : PopupWindow() {
    private var view: View? = LayoutInflater.from(mContext).inflate(R.layout.popwin_permission_alert, null)
    private var agreeBtn: TextView? = null
    private var msgTxt: TextView? = null
    init {
        agreeBtn = view?.findViewById(R.id.btn_agree);
        msgTxt = view?.findViewById(R.id.txt_msg)
        // An empty message or button name leaves the layout's own text in place.
        if (!TextUtils.isEmpty(msg)) {
            msgTxt?.text = msg
        }
        if (!TextUtils.isEmpty(btnName)) {
            agreeBtn?.text = btnName;
        }
        // itemsOnClick is read at click time and is a var, so a callback set after construction
        // still takes effect, and a null callback makes the click do nothing.
        agreeBtn?.setOnClickListener { itemsOnClick?.onClickAgree() }
        this.contentView = view
        this.height = LinearLayout.LayoutParams.WRAP_CONTENT
        this.width = LinearLayout.LayoutParams.MATCH_PARENT
        this.isFocusable = false
        this.animationStyle = R.style.popwin_anim
    }


    /**
     * 接口回调
     */
    interface onClickCallback {
        fun onClickAgree()
    }
}
