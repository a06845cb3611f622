package com.zendalia.ssp.base.core.hostmapping;

import android.content.SharedPreferences;

import com.zendalia.ssp.base.core.ad.task.AbstractAdTask;
import com.zendalia.ssp.base.core.ad.task.BaseRequest;
import com.zendalia.ssp.base.core.ad.task.response.ResponseData;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the host mapping from cache while it is fresh, and requests it again once the interval has
 * passed.
 */
final class HostMappingTask extends AbstractAdTask {

    private SharedPreferences prefs = SdkUtils.getAdInfoPrefs();

    @Override
    protected final BaseRequest createTask() {
        return new HostMappingHttpRequest();
    }

    @Override
    public final void onResponse(ResponseData data) throws Exception {
        try {
            JSONObject object = new JSONObject(data.getString());
            String map = object.getJSONObject("mapping").toString();
            // The server sends the interval in seconds and it is stored in ms; 3600 becomes
            // 3600000.
            long interval = object.getLong("interval") * 1000;
            // Mapping, interval and request time are committed together, so the next process()
            // call can use the cache.
            prefs.edit().putString("host_key", map).putLong("host_interval", interval).putLong("host_last_request", System.currentTimeMillis()).commit();
            HostMappingManager mappingManager = HostMappingManager.getInstance();
            mappingManager.parseMapping(map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onFailed(String message, int error) {
        Logger.debug("----- onErrorReceived -----");
        Logger.debug("----- eroCode : " + error);
        Logger.debug("----- eroMsg : " + message);
    }

    @Override
    public final void onNetworkError() {
        Logger.debug("----- onNetworkError -----");
    }

    @Override
    public final void process() {
        // With no stored interval the default is 86400000 ms, which is 24 hours.
        long interval = prefs.getLong("host_interval", 86400000L);
        // 未过期时使用缓存的映射
        if (!SdkUtils.isTimeExpired("host_last_request", interval)) {
            HostMappingManager manager = HostMappingManager.getInstance();
            String mapping = prefs.getString("host_key", null);
            manager.parseMapping(mapping);
            return;
        }
        // Once expired, this falls through to AbstractAdTask.process().
        super.process();
    }
}
