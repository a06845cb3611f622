package com.zendalia.ssp.base.dex.config;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtils;
import com.zendalia.ssp.base.core.ad.task.AbstractAdTask;
import com.zendalia.ssp.base.core.ad.task.BaseRequest;
import com.zendalia.ssp.base.core.ad.task.response.ResponseData;

import org.json.JSONObject;

/**
 * @ClassName: DexConfigTask
 */
public final class DexConfigTask extends AbstractAdTask {

    private SharedPreferences prefs = null;

    public DexConfigTask() {
        prefs = SdkUtils.getAdInfoPrefs();
    }

    @Override
    public void onResponse(ResponseData data) throws Exception {
        String jsonString = data.getString();
        if (TextUtils.isEmpty(jsonString)) {
            Logger.error("json is null");
            return;
        }
        JSONObject jsonObject = new JSONObject(jsonString);
        String errorCode = jsonObject.getString("error_code");
        if (!"0".equals(errorCode)) {
            Logger.error("返回数据出现错误");
            Logger.error("error_code : " + errorCode);
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // 更新两次请求dex的间隔时间
        long requestInterval = jsonObject.getLong("request_interval");
        editor.putLong("dex_load_interval", requestInterval * 1000);
        if (jsonObject.getInt("need_update") == 1) {
            editor.putBoolean("dex_need_update", true);
            editor.putString("dex_url", jsonObject.getString("url"));
            editor.putString("dex_md5", jsonObject.getString("md5"));
            editor.putString("dex_vr", jsonObject.getString("svr"));
        } else {
            editor.putBoolean("dex_need_update", false);
        }
        editor.putLong("dex_load_time", System.currentTimeMillis());
        editor.commit();
    }

    @Override
    public void onFailed(String eroMsg, int erroCode) {
        Logger.trace("----- onErrorReceived -----");
        Logger.trace("----- eroCode : " + erroCode);
        Logger.trace("----- eroMsg : " + eroMsg);
    }

    @Override
    public void onNetworkError() {
        Logger.trace("----- onNetworkError -----");
    }

    @Override
    protected BaseRequest createTask() {
        return new DexConfigRequest();
    }

    @Override
    public void process() {
        boolean continueFlag = false;
        boolean autoUpgradeSwitch = prefs.getBoolean("dex_update_switch", true);// 自升级开关
        if (!autoUpgradeSwitch) {
            Logger.info("自升级开关 关闭");
        } else {
            long lastTime = prefs.getLong("dex_load_time", 0);
            long intervalTime = prefs.getLong("dex_load_interval", 0);
            if ((System.currentTimeMillis() - lastTime) < intervalTime) {
                Logger.info("自升级接口请求间隔时间未达到 ： " + intervalTime);
            } else {
                continueFlag = true;
            }
        }
        if (continueFlag) {
            super.process();
        } else {
            Logger.info("不符合更新dex接口条件，中断请求");
        }
    }
}
