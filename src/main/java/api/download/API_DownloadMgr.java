/*
 * Fetches one URL into a file on a fresh thread per call and reports to a DownloadListener on the
 * main looper. The order is onStart first, then throttled onLoading while bytes arrive, then
 * either a final onLoading, onSuccess and an APK install, or a single onFailure. With autoResume
 * the bytes already at savePath are kept, and the rest is asked for with a Range header.
 */
package api.download;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zenvivel.utils.AppInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file over HTTP to the given path on a background thread, reports to the listener on
 * the main thread, and offers the finished APK for install.
 */
public class API_DownloadMgr {

    public enum DL_TYPE {H5BOX, Flash}

    public interface DownloadListener {
        void onStart();

        void onLoading(long total, long current);

        void onSuccess(File file);

        void onFailure(String msg);
    }

    private static final API_DownloadMgr INSTANCE = new API_DownloadMgr();

    public static API_DownloadMgr getInstance() {
        return INSTANCE;
    }

    public void addNewDownload(String url, String title, String savePath, String packageName, String iconUrl,
                               Boolean autoResume, DownloadListener listener, DL_TYPE type, Context context) {
        addNewDownload(url, title, savePath, packageName, iconUrl, autoResume, listener, type, context, null);
    }

    /** With autoResume, a partly written file is continued when the server answers the range. */
    public void addNewDownload(final String url, String title, final String savePath, String packageName, String iconUrl,
                               final Boolean autoResume, final DownloadListener listener, DL_TYPE type,
                               Context context, Activity activity) {
        final Context app = context.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        // Posted before the worker starts, so on the main queue onStart always comes ahead of
        // every later report.
        if (listener != null) main.post(listener::onStart);
        new Thread(() -> {
            final File file = new File(savePath);
            try {
                if (file.getParentFile() != null) file.getParentFile().mkdirs();
                // Resume offset: the current file length when autoResume is TRUE and a file exists
                // there; a null autoResume counts as false.
                long done = Boolean.TRUE.equals(autoResume) && file.isFile() ? file.length() : 0;
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                if (done > 0) conn.setRequestProperty("Range", "bytes=" + done + "-");
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new Exception("HTTP " + code);
                }
                // A 200 answer carries the whole file, so the offset resets here, before total and
                // the append mode below use it.
                if (code == HttpURLConnection.HTTP_OK) done = 0;
                // An unknown length gives -1. Example: 3000 bytes kept and a 206 answer of 7000
                // bytes give total 10000.
                final long total = conn.getContentLengthLong() < 0 ? -1 : done + conn.getContentLengthLong();
                long lastReport = 0;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, done > 0)) {
                    byte[] buf = new byte[16384];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                        done += n;
                        // At most one progress post per 200 ms; lastReport starts at 0, so the
                        // first chunk reports at once.
                        if (listener != null && SystemClock.uptimeMillis() - lastReport > 200) {
                            lastReport = SystemClock.uptimeMillis();
                            final long current = done;
                            main.post(() -> listener.onLoading(total, current));
                        }
                    }
                }
                final long size = done;
                main.post(() -> {
                    if (listener != null) {
                        // A closing report with current equal to total, sent even when throttling
                        // skipped the last chunk; the install below runs whether or not a listener
                        // was given.
                        listener.onLoading(size, size);
                        listener.onSuccess(file);
                    }
                    AppInfo.installApk(app, file.getPath());
                });
            } catch (final Exception e) {
                // The partial file stays in place, so a later call with autoResume continues from
                // its length; a null message arrives as the text null.
                if (listener != null) main.post(() -> listener.onFailure(String.valueOf(e.getMessage())));
            }
        }).start();
    }
}
