package com.zendalia.ssp.base.core.hostmapping;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps an original host to its replacement hosts, parsed from a JSON object such as
 * {"a":["b","c"]}.
 */
public final class HostMappingManager {

    private Map<String, ArrayList<String>> mappings = new HashMap<>();

    private static HostMappingManager instance;

    private HostMappingManager() {
    }

    public static synchronized HostMappingManager getInstance() {
        if (instance == null) {
            instance = new HostMappingManager();
        }
        return instance;
    }

    public static void refreshHosts() {
        HostMappingTask mappingTask = new HostMappingTask();
        mappingTask.process();
    }

    /**
     * Null or empty input is ignored. Keys are added or overwritten one at a time, so keys missing
     * from a later string keep their old lists. A JSON error stops parsing partway, keeping the
     * entries already stored.
     */
    final void parseMapping(String str) {
        if (TextUtils.isEmpty(str)) {
            return;
        }
        try {
            JSONObject orig_host = new JSONObject(str);
            Iterator<String> keys = orig_host.keys();
            while (keys.hasNext()) {
                ArrayList<String> mapping_hosts = new ArrayList<>();
                String key = keys.next();
                JSONArray value = orig_host.getJSONArray(key);
                for (int i = 0; i < value.length(); i++) {
                    String host = value.getString(i);
                    mapping_hosts.add(host);
                }
                mappings.put(key, mapping_hosts);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a host with no mapping.
     */
    public final ArrayList<String> getHostList(String orig) {
        return mappings.get(orig);
    }
}
