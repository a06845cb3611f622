/*
 * Receives an integer state code as an ad click's state changes.
 */
package com.zendalia.ssp.base.core.ad.callback;

public interface ClickAdListener {

    /**
     * 广告点击监听
     */
    void onClickAdStateChang(int code);
}
