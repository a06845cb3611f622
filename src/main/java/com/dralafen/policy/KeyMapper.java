package com.dralafen.policy;

/**
 * key映射器
 */
public interface KeyMapper {

    /**
     * 根据url 得到key
     *
     * @param url
     *            url
     * @return
     */
    public String toKey(String url);

}
