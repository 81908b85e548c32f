/*
 * Carries a parsed page's title and sources; parseVideoPage sets these public fields after
 * construction, and both stay null until then.
 */
package model;

import com.my.esheeq.utils.DownloadSource;

import java.util.List;

/**
 * What parseVideoPage found in a video page: its title ("" when none) and its sources.
 */
public final class ParseResult {

    public String title;
    public List<DownloadSource> sources;

    /**
     * parseVideoPage passes (10, false); neither value is read.
     */
    public ParseResult(int kind, boolean flag) {
    }
}
