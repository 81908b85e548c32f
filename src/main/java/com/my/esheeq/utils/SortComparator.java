/*
 * Raw Comparator with two modes. Mode 0 orders DownloadSource objects by the quality height that
 * VideoUtils derives from each label and master flag. Any other mode orders byte arrays first by
 * length, then by the first differing byte.
 */
package com.my.esheeq.utils;

import java.util.Comparator;

public final class SortComparator implements Comparator {

    public final int mode;

    public SortComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        switch (this.mode) {
            case 0:
                // Highest quality first.
                DownloadSource first = (DownloadSource) o1;
                DownloadSource second = (DownloadSource) o2;
                int q1 = VideoUtils.qualityHeight(first.label, first.isMaster);
                int q2 = VideoUtils.qualityHeight(second.label, second.isMaster);
                return Integer.compare(q2, q1);
            default:
                byte[] firstBytes = (byte[]) o1;
                byte[] secondBytes = (byte[]) o2;
                if (firstBytes.length != secondBytes.length) {
                    return firstBytes.length - secondBytes.length;
                }
                // Bytes compare as signed values, so 0x80 (read as -128) sorts before 0x7F (127).
                // Example: {1,2} against {1,5} returns 2-5 = -3.
                for (int i = 0; i < firstBytes.length; i++) {
                    if (firstBytes[i] != secondBytes[i]) {
                        return firstBytes[i] - secondBytes[i];
                    }
                }
                return 0;
        }
    }
}
