package com.ralrotro.qrcode;

public interface Constants {

    String RESULT_URL = "scanResult";

    /**
     * Content type codes, one per scanned kind; each value must stay distinct.
     */
    int TYPE_URL = 1;
    int TYPE_SMS = 2;
    int TYPE_VCARD = 3;
    int TYPE_PHONE = 4;
    int TYPE_TEXT = 5;
    int TYPE_EMAIL = 6;
    int TYPE_MATMSG = 7;
    int TYPE_LOCATION = 8;
    int TYPE_WEIXIN_URL = 9;
    int TYPE_VEVENT = 10;
    int TYPE_WIFI = 11;
    int TYPE_EAN = 12;

}
