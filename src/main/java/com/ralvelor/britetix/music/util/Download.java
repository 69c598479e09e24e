package com.ralvelor.britetix.music.util;

/**
 * State of one file download, keyed by its target path in MainActivity.getDownloads(). Written
 * by Downloader on a worker thread and read on the UI thread, hence the volatile fields.
 */
public class Download {

    public enum STATUS {
        RUNNING,
        SUCCESSFUL,
        FAILED,
    }

    private final String path;
    /**
     * Each field is volatile on its own, so a reader may see a new progress with an old total or
     * status.
     */
    private volatile STATUS status = STATUS.RUNNING;
    /**
     * Stays -1 until setTotal is called, so code working out a percentage must check for it first.
     */
    private volatile long total = -1;
    private volatile long progress = 0;

    /**
     * A new download is RUNNING until Downloader marks it SUCCESSFUL or FAILED.
     */
    public Download(String path) {
        this.path = path;
    }

    public STATUS getStatus() {
        return status;
    }

    public void setStatus(STATUS status) {
        this.status = status;
    }

    /**
     * @return the total size in bytes, -1 when unknown
     */
    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    /**
     * @return the bytes written so far
     */
    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    /**
     * A RUNNING download is neither a success nor a failure.
     */
    public boolean isSuccess() {
        return status == STATUS.SUCCESSFUL;
    }

    public boolean isFailure() {
        return status == STATUS.FAILED;
    }

    @Override
    public String toString() {
        return "Download [path=" + path + ", status=" + status + ", progress=" + progress
                + ", total=" + total + "]";
    }
}
