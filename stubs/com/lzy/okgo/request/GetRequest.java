// Stand-in for OkGo's GET request (com.lzy.okgo, not served here): execute() runs a real HTTP GET on
// a background thread and answers on the main thread; a failed request or an undecodable body is
// logged and answers nothing.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetRequest<T> {
    private final String url;
    private CacheMode cacheMode = CacheMode.DEFAULT;

    public GetRequest(String url) {
        this.url = url;
    }

    public GetRequest<T> cacheMode(CacheMode mode) {
        cacheMode = mode;
        return this;
    }

    public void execute(final Callback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setUseCaches(cacheMode == CacheMode.DEFAULT);
                try (InputStream in = conn.getInputStream()) {
                    final T body = callback.convertResponse(in);
                    if (body == null) throw new java.io.IOException("undecodable body");
                    main.post(() -> callback.onSuccess(new Response<>(body)));
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                // A failure only reaches logcat here. OkGo would also hand it to the callback's
                // onError, which this callback type lacks.
                Log.w("OkGo", "GET " + url + " failed", e);
            }
        }).start();
    }
}
