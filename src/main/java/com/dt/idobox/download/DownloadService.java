/*
 * The manager is created on the first call; the method is synchronized, so racing first callers
 * still share one manager built on the application context.
 */
package com.dt.idobox.download;

import android.content.Context;

public class DownloadService {
	private static DownloadManager downloadManager;

	/** The one download manager of the app. */
	public static synchronized DownloadManager getDownloadManager(Context context) {
		if (downloadManager == null) {
			downloadManager = new DownloadManager(context.getApplicationContext());
		}
		return downloadManager;
	}
}
