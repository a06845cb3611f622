/*
 * Cache store that keeps nothing: get always returns null and put and release do nothing, so every
 * lookup is a miss.
 */
package com.dralafen.store;

import android.content.Context;

import com.video.cache.CacheItem;

/**
 * 空缓存实现
 */
public final class NullCacheStore implements CacheStore {

    /**
     * 创建缓存对象
     *
     * @param context
     *            应用上下文
     * @return
     */
    public static CacheStore create(Context context) {
        // Returns a DiskCacheStore built from the given context.
        return new DiskCacheStore(context);
    }

    @Override
    public final CacheItem get(String url) {
        return null;
    }

    @Override
    public final void put(String url, CacheItem data) {
    }

    @Override
    public final void release() {
    }

}
