/*
 * fetchScreenSupports starts one new thread per call. That thread builds the query address, runs
 * the GET and passes the body or an error text to answer, which posts it to the main thread. The
 * callback field links a fetch to its answer. cancel, release and answer itself clear it, so each
 * fetch is answered at most once. The cache is a separate path through a private preferences file.
 */
package com.vallelia.news.splashlibrary.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.vallelia.news.splashlibrary.bean.BeanResponse;
import com.vallelia.news.splashlibrary.callback.SplashCallback;
import com.vallelia.news.splashlibrary.contract.SplashDataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches the splash data with an HTTP GET on a background thread and answers on the main thread;
 * keeps the last good answer in the app's preferences.
 */
public class SplashModelImpl implements SplashDataSource {
    private static final String CACHE_FILE = "splash_response";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set on the caller's thread and read on the main thread; volatile keeps the latest value
     * visible to both.
     */
    private volatile SplashCallback callback;
    private volatile HttpURLConnection connection;

    /** The address ends with "time=": the current time goes there, then channel, package and version. */
    @Override
    public void fetchScreenSupports(Context context, final String url, final String channel, final String packageName,
                                    final String version, SplashCallback callback) {
        this.callback = callback;
        new Thread(() -> {
            try {
                // Only the three values are URL-encoded. A null value makes encode throw, and the
                // catch turns that into onFail.
                String address = url + System.currentTimeMillis() + "&channel=" + URLEncoder.encode(channel, "UTF-8")
                        + "&package=" + URLEncoder.encode(packageName, "UTF-8")
                        + "&version=" + URLEncoder.encode(version, "UTF-8");
                HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
                connection = conn;
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                int code = conn.getResponseCode();
                // Any status but 200 fails, even another 2xx: a 204 reaches onFail as "HTTP 204".
                if (code != HttpURLConnection.HTTP_OK) {
                    answer(false, "HTTP " + code);
                    return;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                }
                answer(true, out.toString("UTF-8"));
            } catch (Exception e) {
                // An exception without a message yields the text "null", because String.valueOf
                // prints a null message that way.
                answer(false, String.valueOf(e.getMessage()));
            }
        }).start();
    }

    private void answer(final boolean ok, final String text) {
        main.post(() -> {
            SplashCallback cb = callback;
            if (cb == null) return;
            // Cleared before the call, so a callback that starts a new fetch from onSuccess or
            // onFail keeps that fetch's newly set callback.
            callback = null;
            if (ok) cb.onSuccess(text);
            else cb.onFail(text);
        });
    }

    @Override
    public void saveCache(Context context, String json) {
        // apply updates the in-memory preferences at once and writes the file later, so readCache
        // sees the new text immediately.
        context.getSharedPreferences(CACHE_FILE, Context.MODE_PRIVATE).edit().putString("json", json).apply();
    }

    /** The last saved answer, or null when none is saved or it can't be read. */
    @Override
    public BeanResponse readCache(Context context) {
        String json = context.getSharedPreferences(CACHE_FILE, Context.MODE_PRIVATE).getString("json", null);
        if (json == null) return null;
        try {
            // Malformed text makes Gson throw; the catch then returns null, just as when nothing
            // is cached.
            return new Gson().fromJson(json, BeanResponse.class);
        } catch (Exception e) {
            return null;
        }
    }

    /** No answer is delivered after a cancel. */
    @Override
    public void cancel() {
        callback = null;
        HttpURLConnection conn = connection;
        // disconnect runs on its own thread, keeping connection teardown off the caller's thread,
        // which may be the main thread.
        if (conn != null) new Thread(conn::disconnect).start();
    }

    @Override
    public void release() {
        callback = null;
        connection = null;
    }
}
