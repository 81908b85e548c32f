/*
 * Holds one offered video link. Its label and master flag are fixed at construction, and its
 * bandwidth, size and size text are filled in later.
 */
package com.my.esheeq.utils;

/**
 * One video link found in a page, under the quality label it is offered with. A master holds
 * several qualities, so it has no single size.
 */
public final class DownloadSource {

    public final String label;
    public final String url;
    public final boolean isMaster;
    /** Bits per second, from the playlist or the quality; 0 when unknown. */
    public int bandwidth;
    /** Bytes, measured or estimated; 0 when unknown. */
    public long size;
    /**
     * Stays empty until a size is known, and showSources then shows the label alone.
     */
    public String sizeText = "";

    public DownloadSource(String label, String url, boolean isMaster) {
        this.label = label;
        this.url = url;
        this.isMaster = isMaster;
    }
}
