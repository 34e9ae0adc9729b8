package com.ralrotro.qrcode.constant;

//盒子统计
public class AnalyticsOneKey {
    //点击h5盒子按钮
    public static final String ANALYTICS_KEY_BOX_BUTTON = "h5box_button";
    //请求盒子列表成功
    public static final String ANALYTICS_KEY_BOX_PULL_SUCCESS = "h5box_pullsuccess";
    //请求盒子列表失败
    public static final String ANALYTICS_KEY_BOX_PULL_FAILED = "h5box_pullfailed";
    //开始下载h5盒子
    public static final String ANALYTICS_KEY_BOX_START_DOWNLOAD = "h5box_down";
    //下载h5盒子成功
    public static final String ANALYTICS_KEY_BOX_DOWNSUCCESS = "h5box_downsuccess";
}
