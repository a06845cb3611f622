package com.zendalia.fs.ad.model;

/**
 * 广点通广告位模型
 *
 */
 
public final class GdtAdSlotConfig extends AdSlotConfig {

}
