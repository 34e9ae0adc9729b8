/*
 * State shared between the download thread, which writes it, and callbacks on a handler, which
 * read it; the mutable fields are volatile so a reader sees the latest write.
 */
package com.dt.idobox.download;

import com.lidroid.xutils.http.HttpHandler;

/** One download as a list row shows it: name, icon, state and how far it has got. */
public class DownloadInfo {
	private final String fileName;
	private final String icon;
	private volatile HttpHandler.State state = HttpHandler.State.WAITING;
	private volatile long progress;
	/**
	 * 0 while the size is unknown; otherwise the bytes already kept plus the answer's length.
	 */
	private volatile long fileLength;

	public DownloadInfo(String fileName, String icon) {
		this.fileName = fileName;
		this.icon = icon;
	}

	public String getFileName() { return fileName; }
	public String getIcon() { return icon; }
	public HttpHandler.State getState() { return state; }
	public void setState(HttpHandler.State state) { this.state = state; }
	public long getProgress() { return progress; }
	public void setProgress(long progress) { this.progress = progress; }
	public long getFileLength() { return fileLength; }
	public void setFileLength(long fileLength) { this.fileLength = fileLength; }
}
