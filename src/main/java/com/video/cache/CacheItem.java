package com.video.cache;

/**
 * 缓存项
 */
public class CacheItem {
}
