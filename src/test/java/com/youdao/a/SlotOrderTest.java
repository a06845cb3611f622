/*
 * Checks channel order parsed from one adaConfig entry. A channel with weight 100 always comes
 * first and one with weight 0 comes after the other, while a channel missing from the config is
 * left out. At equal weights, both orders must appear and nothing else.
 */
package com.youdao.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendalia.fs.ad.model.AdSlotConfig;
import com.zendalia.fs.ad.model.InitResponseHandler;
import com.zendalia.fs.sdk.HjAdClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Job 2: getWkGdtSlots() and getGdtYdSlots() list the configured channels, the first drawn by percent weight. */
@RunWith(RobolectricTestRunner.class)
public class SlotOrderTest {

    private static SlotChannelConfig parsed(String slotId, int wk, int gdt, Integer yd) throws Exception {
        // The parser fills the shared static map, so it is cleared first and each call sees only
        // its own entry.
        HjAdClient.map.clear();
        InitResponseHandler.parseAdConfig(new JSONObject("{\"adaConfig\":[{\"wk\":{\"adslotId\":\"" + slotId
                + "\",\"percent\":" + wk + "},\"gdt\":{\"adslotId\":\"g\",\"percent\":" + gdt + "}"
                + (yd == null ? "" : ",\"yd\":{\"adslotId\":\"y\",\"percent\":" + yd + "}") + "}]}"));
        return HjAdClient.map.get(slotId);
    }

    private static String order(List<AdSlotConfig> slots) {
        StringBuilder sb = new StringBuilder();
        for (AdSlotConfig s : slots) {
            sb.append(s.adType);
        }
        return sb.toString();
    }

    @Test
    public void orderByPercent() throws Exception {
        for (int i = 0; i < 20; i++) {
            // Twenty rounds show the fixed-weight cases never vary. The adType codes are 1 for wk,
            // 2 for gdt and 4 for yd, so "21" means gdt, then wk.
            assertEquals("12", order(parsed("s", 100, 0, null).getWkGdtSlots()));
            assertEquals("21", order(parsed("s", 0, 100, null).getWkGdtSlots()));
            assertEquals("2", order(parsed("s", 0, 100, null).getGdtYdSlots()));   // Youdao not configured
            assertEquals("42", order(parsed("s", 0, 0, 100).getGdtYdSlots()));
        }
        SlotChannelConfig half = parsed("s", 50, 50, 50);
        Set<String> seen = new HashSet<String>();
        // With 200 draws at 50/50, missing one order has a chance of about 2 × 0.5^200; the size
        // check rules out any third result.
        for (int i = 0; i < 200; i++) {
            seen.add(order(half.getWkGdtSlots()));
        }
        assertTrue(seen.contains("12") && seen.contains("21") && seen.size() == 2);
    }
}
