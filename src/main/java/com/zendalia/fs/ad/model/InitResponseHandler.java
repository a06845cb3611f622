/*
 * Starts the init-config request and turns its reply into SDK state. createTask supplies
 * InitDataTask, and onSuccess or onError then sets SdkStatus.status to 2 (done) or 3 (failed). A
 * good reply is parsed into SlotChannelConfig objects registered in HjAdClient.map and saved in
 * preferences under "result". Every counted failure raises the persisted "failTimes" counter, and
 * a success clears it.
 */
package com.zendalia.fs.ad.model;

import android.text.TextUtils;
import android.util.Log;

import com.evnodor.ProxyCacheUtils;
import com.zendalia.fs.ad.util.Logger;
import com.zendalia.fs.sdk.HjAdClient;
import com.zendalia.fs.task.TaskStarter;
import com.zendalia.fs.task.Task;
import com.youdao.a.SlotChannelConfig;

import org.json.JSONArray;
import org.json.JSONObject;

 public final class InitResponseHandler extends TaskStarter<Task, Object> {

    @Override
    protected Task createTask() {
        return new InitDataTask();
    }

    @Override
    public void onSuccess(int code, Object content){
        final String dataStr = (String) content;
        // Only HTTP 200 with errorCode 0 parses and saves the config, and a body without errorCode
        // reads as 0 and takes that path. errorCode 6 marks init done without saving anything or
        // touching the failure counter. Any other code, an unparsable body or a non-200 reply
        // counts as a failure.
        if (code == 200){ //请求成功
            //进入解析步骤
            try {
                JSONObject dataJson = new JSONObject(dataStr);
                int errorCode = dataJson.optInt("errorCode");
                Logger.error("fs_sdk errorCode:");
                switch (errorCode){
                    case 0 :  //成功
                        // Parsing runs before the save, so if it throws, the reply is not stored
                        // and the catch records a failure instead.
                        parseAdConfig(dataJson);
                        ProxyCacheUtils.getPrefs().edit().putString("result",dataJson.toString()).apply();
                        ProxyCacheUtils.getPrefs().edit().remove("failTimes").apply();
                        SdkStatus.status = 2;
                        break;
                    case 6:
                        SdkStatus.status = 2;
                        break;
                    default:
                        recordFailure();
                    break;
                }
            }catch (Exception e){
                Logger.error("fs_sdk 初始化未知异常异常:");
                e.printStackTrace();
                recordFailure();
            }
        }else {
            recordFailure();
        }
    }

    @Override
    public void onError(int code, String error){
        Log.e("fs_sdk初始化失败 ","code:  " + code + " content: " + error);
        if (code != -1) {
            recordFailure();
        }
    }

    /**
     * Increments the persisted failure count (for example 2 becomes 3) and marks init as failed
     * with status 3.
     */
    private static void recordFailure() {
        int times = ProxyCacheUtils.getPrefs().getInt("failTimes", 0);
        ProxyCacheUtils.getPrefs().edit().putInt("failTimes", times + 1).apply();
        SdkStatus.status = 3;
    }

    /**
     * Builds one SlotChannelConfig per array entry with fresh channel beans whose adType is fixed
     * by channel: wk 1, gdt 2, yd 4. An entry that is not a JSONObject makes the cast throw, and
     * the caller treats that as a failure.
     */
    public static void parseAdConfig(JSONObject dataJson) throws Exception{

        String adaConfig = dataJson.optString("adaConfig");
        JSONArray adConfig = new JSONArray(adaConfig);
        if (adConfig.length() == 0) return;

        for (int k = 0; k < adConfig.length(); k++) {
            JSONObject adData = (JSONObject) adConfig.get(k);
            JSONObject gdt = adData.optJSONObject("gdt");
            JSONObject wk = adData.optJSONObject("wk");
            JSONObject yd = adData.optJSONObject("yd");

            SlotChannelConfig channelConfig = new SlotChannelConfig();
            channelConfig.mGdtBean = new GdtAdSlotConfig();
            channelConfig.mWkBean = new WkAdSlotConfig();
            channelConfig.mYdBean = new YdAdSlotConfig();

            // The config is registered only under the wk slot id. With no wk object it is built
            // but never stored, and a wk object with an empty adslotId skips the rest of the
            // entry.
            if (wk != null) {
                channelConfig.mWkBean.appId = wk.optString("appId");
                channelConfig.mWkBean.adSlotId = wk.optString("adslotId");
                channelConfig.mWkBean.percent = wk.optInt("percent");
                channelConfig.mWkBean.adType = 1;
                channelConfig.mWkBean.clickLimitTime = wk.optInt("clickLimitTime");
                channelConfig.mWkBean.closeLimitTime = wk.optInt("closeLimitTime");
                if (!TextUtils.isEmpty(channelConfig.mWkBean.adSlotId)) {
                    // The map holds this same object, so the gdt and yd fields filled below are
                    // still visible through the map entry. A later entry with the same wk slot id
                    // replaces this one.
                    HjAdClient.map.put(channelConfig.mWkBean.adSlotId, channelConfig);
                }else continue;
            }
            if (gdt != null) {
                channelConfig.mGdtBean.appId = gdt.optString("appId");
                channelConfig.mGdtBean.adSlotId = gdt.optString("adslotId");
                channelConfig.mGdtBean.percent = gdt.optInt("percent");
                channelConfig.mGdtBean.clickLimitTime = gdt.optInt("clickLimitTime");
                channelConfig.mGdtBean.closeLimitTime = gdt.optInt("closeLimitTime");
                channelConfig.mGdtBean.adType = 2;
            }
            if (yd != null) {
                // The yd appId is always the literal "yd", not a value from the response.
                channelConfig.mYdBean.appId = "yd";
                channelConfig.mYdBean.adSlotId = yd.optString("adslotId");
                channelConfig.mYdBean.percent = yd.optInt("percent");
                channelConfig.mYdBean.clickLimitTime = yd.optInt("clickLimitTime");
                channelConfig.mYdBean.closeLimitTime = yd.optInt("closeLimitTime");
                channelConfig.mYdBean.adType = 4;
            }
        }
    }
    
}
