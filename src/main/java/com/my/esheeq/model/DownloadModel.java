/*
 * Holds the state of one download: its id, source URL, destination path, quality label, size and
 * progress figures, a status code and a creation time. Every member is a plain getter or setter,
 * so nothing here computes progress or keeps the string sizes and the byte counts in step; whoever
 * updates a download must set each field itself. The volatile cancelled flag lets one thread ask
 * for a stop while another thread polls it.
 */
package com.my.esheeq.model;

/**
 * DownloadModel class to represent a download item
 */
public class DownloadModel {
    // Download status constants
    public static final int STATUS_PENDING = 0;
    /**
     * Only these two codes are defined here, and isDownloading tests for STATUS_DOWNLOADING alone,
     * so any other value passed to setStatus counts as not downloading.
     */
    public static final int STATUS_DOWNLOADING = 1;

    private int id;
    private String title;
    private String url;
    private String downloadedSize;
    private String totalSize;
    private String filePath;
    private String quality; // Video quality label
    /**
     * The two-argument constructor sets this to STATUS_PENDING, and the no-arg constructor leaves
     * Java's default of 0, which is also STATUS_PENDING.
     */
    private int status;
    private int progress;
    private long downloadedBytes;
    private long totalBytes;
    private long timestamp;

    // --- Cancellation Logic ---
    private volatile boolean cancelled = false;

    /**
     * Constructor to create a new download
     * @param title Download title
     * @param url Download URL
     */
    public DownloadModel(String title, String url) {
        this.title = title;
        this.url = url;

        this.status = STATUS_PENDING;
        this.progress = 0;
        this.timestamp = System.currentTimeMillis();
    }

    public DownloadModel() {
        // Only the timestamp is set, so id, progress and byte counts stay 0 and every string field
        // stays null until a setter runs.
        this.timestamp = System.currentTimeMillis();
    }

    // --- Cancellation Methods ---

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        // The field is volatile, so a value written here is seen by the next isCancelled call on
        // any thread; nothing in this class ever clears it.
        this.cancelled = cancelled;
    }

    // --- Getters ---

    public String getTitle() { return title; }
    public String getUrl() { return url; }
    public String getFilePath() { return filePath; }
    public String getQuality() { return quality; }

    // --- Standard Getters and Setters ---

    public int getId() {        return id;    }
    public void setId(int id) {        this.id = id;    }

    public void setTitle(String title) { this.title = title; }
    public void setUrl(String url) { this.url = url; }

    public String getDownloadedSize() { return downloadedSize; }
    public void setDownloadedSize(String downloadedSize) { this.downloadedSize = downloadedSize; }

    public String getTotalSize() { return totalSize; }
    public void setTotalSize(String totalSize) { this.totalSize = totalSize; }

    public void setFilePath(String filePath) { this.filePath = filePath; }

    public void setQuality(String quality) { this.quality = quality; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }

    public long getDownloadedBytes() { return downloadedBytes; }
    public void setDownloadedBytes(long downloadedBytes) { this.downloadedBytes = downloadedBytes; }

    public long getTotalBytes() { return totalBytes; }
    public void setTotalBytes(long totalBytes) { this.totalBytes = totalBytes; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    /**
     * Check if this download is currently downloading
     * @return true if status is DOWNLOADING
     */
    public boolean isDownloading() {
        return status == STATUS_DOWNLOADING;
    }
}
