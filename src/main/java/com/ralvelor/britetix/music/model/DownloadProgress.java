/*
 * A plain snapshot of one download's byte counts and status. The list fragment fills a new one on
 * each progress check and passes it to the adapter. Nothing is computed or validated, and status
 * stays null until set.
 */
package com.ralvelor.britetix.music.model;

import com.ralvelor.britetix.music.util.Download;

public class DownloadProgress {
	private long totalBytes;
	private long bytesSoFar;
	private Download.STATUS status;

	public long getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(long total) {
		this.totalBytes = total;
	}

	public long getBytesSoFar() {
		return bytesSoFar;
	}

	public void setBytesSoFar(long bytesSoFar) {
		this.bytesSoFar = bytesSoFar;
	}

	public Download.STATUS getStatus() {
		return status;
	}

	public void setStatus(Download.STATUS status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "DownloadProgress [totalBytes=" + totalBytes + ", bytesSoFar=" + bytesSoFar + ", status=" + status
				+ "]";
	}
}
