/*
 * Holds the wk, GDT and Youdao slot configs of one fused ad slot and turns a pair of them into an
 * ordered try list: only configured slots, the first drawn by percent weight, the rest keeping
 * their order.
 */
package com.youdao.a;

import com.zendalia.fs.ad.model.AdSlotConfig;
import com.zendalia.fs.ad.model.GdtAdSlotConfig;
import com.zendalia.fs.ad.model.WkAdSlotConfig;
import com.zendalia.fs.ad.model.YdAdSlotConfig;

import java.util.ArrayList;
import java.util.Random;

/**
 * 融合层单个广告位的渠道配置 (wk, 广点通, 有道)
 */
public final class SlotChannelConfig {
    private static final Random RANDOM = new Random();

    public WkAdSlotConfig mWkBean;
    public GdtAdSlotConfig mGdtBean;
    public YdAdSlotConfig mYdBean;

    /**
     * banner, 插屏, 原生, 开屏: 已配置的 wk 与广点通广告位
     */
    public ArrayList<AdSlotConfig> getWkGdtSlots() {
        return order(mWkBean, mGdtBean);
    }

    /**
     * 视频: 已配置的广点通与有道广告位
     */
    public ArrayList<AdSlotConfig> getGdtYdSlots() {
        return order(mGdtBean, mYdBean);
    }

    /**
     * The first entry is drawn at random weighted by percent; the others follow as fallback.
     */
    private static ArrayList<AdSlotConfig> order(AdSlotConfig... slots) {
        ArrayList<AdSlotConfig> list = new ArrayList<AdSlotConfig>();
        int total = 0;
        for (AdSlotConfig slot : slots) {
            // A null slot or one with adType 0 counts as unconfigured and is left out.
            if (slot != null && slot.adType != 0) {
                list.add(slot);
                total += slot.percent;
            }
        }
        int r = total > 0 ? RANDOM.nextInt(total) : 0;
        for (int i = 0; i < list.size(); i++) {
            // Example: with percents 30 and 70, r in 0..29 goes negative at the first slot and
            // keeps it first, while r in 30..99 moves the second slot to the front.
            r -= list.get(i).percent;
            if (r < 0) {
                list.add(0, list.remove(i));
                break;
            }
        }
        return list;
    }
}
