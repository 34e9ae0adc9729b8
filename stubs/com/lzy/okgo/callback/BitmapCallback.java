// Stand-in for OkGo's BitmapCallback (com.lzy.okgo, not served here): decodes the body with BitmapFactory.
package com.lzy.okgo.callback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public abstract class BitmapCallback implements Callback<Bitmap> {
    @Override
    public Bitmap convertResponse(InputStream body) {
        return BitmapFactory.decodeStream(body);
    }
}
