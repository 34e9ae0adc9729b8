/*
 * Each addNewDownload call makes a DownloadInfo, starts a named thread and returns the info at
 * once. The thread runs download, which moves the info through STARTED, LOADING per chunk, and
 * then SUCCESS or FAILURE. After each change it posts the same info object to the callback's
 * handler. Instances come from DownloadService, since the constructor is package-private.
 */
package com.dt.idobox.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads files over HTTP on a background thread. The file is written to target + ".tmp" and
 * renamed to target when complete, so a file at target is always a whole download.
 */
public class DownloadManager {

	/** Told on its handler (the main thread when none is given) each time a download changes. */
	public interface Callback {
		void onUpdate(DownloadInfo info);
	}

	private final Context context;

	DownloadManager(Context context) {
		this.context = context;
	}

	/**
	 * Starts fetching url into target. With autoResume, a part left by an earlier attempt is
	 * continued where the server allows it. The icon is the address of the app's picture.
	 */
	public DownloadInfo addNewDownload(final String url, String fileName, final String target, String packageName,
			String icon, final boolean autoResume, final Callback callback, Handler handler) throws DbException {
		if (url == null || target == null) {
			throw new DbException("download of " + packageName + " has no address or target");
		}
		final DownloadInfo info = new DownloadInfo(fileName, icon);
		// Without a handler, callbacks run on the main looper of the stored context.
		final Handler callbackHandler = handler != null ? handler : new Handler(context.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(url, target, autoResume, info, callback, callbackHandler);
			}
		}, "idobox-download").start();
		return info;
	}

	private static void download(String url, String target, boolean autoResume, DownloadInfo info,
			Callback callback, Handler handler) {
		File part = new File(target + ".tmp");
		HttpURLConnection connection = null;
		try {
			part.getParentFile().mkdirs();
			update(info, HttpHandler.State.STARTED, callback, handler);
			// Only the .tmp part is resumed; a finished file at target is not looked at before the
			// rename.
			long start = autoResume && part.exists() ? part.length() : 0;
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (start > 0) {
				connection.setRequestProperty("Range", "bytes=" + start + "-");
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				throw new java.io.IOException("HTTP " + code);
			}
			// A 200 answer ignores the range and sends everything, so the part is rewritten from
			// the start. Example: a 4000-byte part and a 206 answer of 6000 bytes give progress
			// 4000 and file length 10000.
			boolean append = code == HttpURLConnection.HTTP_PARTIAL;
			long length = connection.getContentLengthLong();
			info.setProgress(append ? start : 0);
			info.setFileLength(length < 0 ? 0 : info.getProgress() + length);
			byte[] buffer = new byte[8192];
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(part, append)) {
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					info.setProgress(info.getProgress() + n);
					// One post per 8 KiB chunk; the handler reads the shared info when it runs, so
					// several posts may show the same latest progress.
					update(info, HttpHandler.State.LOADING, callback, handler);
				}
			}
			File file = new File(target);
			// A failed rename counts as a failure even though every byte arrived.
			if (!part.renameTo(file)) {
				throw new java.io.IOException("cannot move " + part + " to " + file);
			}
			update(info, HttpHandler.State.SUCCESS, callback, handler);
		} catch (Exception e) {
			// The part is kept, so a later call with autoResume continues from its length.
			update(info, HttpHandler.State.FAILURE, callback, handler);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static void update(final DownloadInfo info, HttpHandler.State state, final Callback callback,
			Handler handler) {
		info.setState(state);
		if (callback != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onUpdate(info);
				}
			});
		}
	}
}
