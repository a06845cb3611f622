/*
 * Limit policy whose check holds while the cache size is at most 512 × 1024 × 1024.
 */
package com.dralafen.policy;

/**
 * 基于大小的缓存策略,大小上限512M
 */
public final class SizeLimitPolicy extends LimitPolicy {

    @Override
    protected final boolean shouldEvict(long cacheSize, int cacheNumber) {
        return cacheSize <= 536870912L;
    }

}
