package com.zendalia.fs.ad.model;

/**
 * wk 广告位模型
 *
 */
 
public final class WkAdSlotConfig extends AdSlotConfig {

}
