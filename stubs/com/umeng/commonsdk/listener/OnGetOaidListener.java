// Stand-in for the analytics SDK's OAID callback (not to be had here).
package com.umeng.commonsdk.listener;

public interface OnGetOaidListener {
    void onGetOaid(String oaid);
}
