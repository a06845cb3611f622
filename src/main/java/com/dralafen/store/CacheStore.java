package com.dralafen.store;

import com.video.cache.CacheItem;

/**
 * 缓存服务 
 */
public interface CacheStore {
    
    
    /**
     * 根据url得到缓存item
     * @param url 
     * @return
     */
    public CacheItem get(String url);
    
    
    /**
     * 将item放入缓存
     * @param url
     * @param mItem
     */
    public void put(String url,CacheItem mItem);
    
    
    /**
     * 释放缓存
     */
    public void release();
    
}
