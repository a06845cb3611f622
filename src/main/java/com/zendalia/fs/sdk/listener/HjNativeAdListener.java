package com.zendalia.fs.sdk.listener;

import java.util.List;

/**
 * 自渲染原生信息流广告接口
 * 
 */
public interface HjNativeAdListener {

    /**
     * 广告数据加载回调 传回 广告集合
     * 
     * @param list
     *            信息流广告集合 对象
     */
    void onADLoaded(List<HjNativeAdDataRef> list);

    /**
     * 请求广告错误回调 传回 错误码 信号量字符串
     * 
     * @param errorStr
     *            信号量字符串
     */
    void onADError(String errorStr, int errorCode);

}
