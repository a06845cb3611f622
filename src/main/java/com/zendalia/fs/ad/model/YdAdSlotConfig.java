package com.zendalia.fs.ad.model;

/**
 * 有道广告位模型
 *
 */
 
public final class YdAdSlotConfig extends AdSlotConfig {
}
