/*
 * Limit policy whose check holds only while the file count is at most 50.
 */
package com.dralafen.policy;

/**
 * 基于数量限制的缓存策略,数量上限50
 */
public final class CountLimitPolicy extends LimitPolicy {

    @Override
    protected final boolean shouldEvict(long fileNumber, int fileCount) {
        return fileCount <= 50;
    }

}
