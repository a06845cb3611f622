/*
 * Orders File objects by last-modified time, oldest first in ascending sorts.
 */
package com.dralafen.policy;

import java.io.File;
import java.util.Comparator;

/**
 * 比较文件上次修改时间
 */
final class LastModifiedComparator implements Comparator {

    @Override
    public final int compare(Object first, Object second) {
        long f = ((File) first).lastModified();
        long s = ((File) second).lastModified();

        // Explicit comparison avoids overflow from subtracting two longs.
        return f < s ? -1 : f == s ? 0 : 1;
    }

}
