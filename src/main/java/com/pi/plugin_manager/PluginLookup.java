/*
 * Shared lookup used by every manager. A miss returns null after logging a warning and answering
 * code 2. The message names the platform, so "null" appears for a missing one. A null callback
 * skips only the answer.
 */
package com.pi.plugin_manager;

import com.pi.util.LogUtils;
import com.pi.util.PiCallback;
import com.pi.util.PiResult;

import java.util.Map;

/**
 * Finds the plug-in that a call's platform argument names; a platform without one answers code 2.
 */
final class PluginLookup {

    static <P, T> P find(Map<String, P> plugins, String platform, PiCallback<T> cb) {
        // The managers' HashMaps accept a null key, so a null platform simply misses and takes the
        // code-2 path.
        P plugin = plugins.get(platform);
        if (plugin == null) {
            String msg = "No plugin for platform: " + platform;
            LogUtils.w(msg);
            if (cb != null) {
                // Generic T lets one helper answer callbacks of any result type, for example
                // PiCallback<JSONArray> from PayManager.
                cb.on(new PiResult<T>(2, msg));
            }
        }
        return plugin;
    }
}
