/*
 * Routes pay, confirm and unconfirmed-list calls to the platform's IPayPlugin. The plug-ins are
 * gathered once in the constructor. When no plug-in matches, PluginLookup has already answered
 * code 2 and the method stops; otherwise the plug-in answers the callback.
 */
package com.pi.plugin_manager;

import com.pi.plugin.interfaces.IPayPlugin;
import com.pi.plugin_manager.utils.PluginUtils;
import com.pi.util.PiCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands each Pay call to the pay plug-in of the platform named by the call.
 */
public class PayManager {
    /**
     * Keyed by platform name; written only by the constructor.
     */
    private final Map<String, IPayPlugin> mPlugins = new HashMap<>();

    public PayManager() {
        PluginUtils.addPayPlugins(mPlugins);
    }

    public void pay(PiCallback<JSONObject> cb, String platform, String paymentInfo) {
        // paymentInfo is passed on as received; nothing here reads it.
        IPayPlugin plugin = PluginLookup.find(mPlugins, platform, cb);
        if (plugin != null) {
            plugin.pay(cb, paymentInfo);
        }
    }

    public void confirmPay(PiCallback<JSONObject> cb, String platform, String cpOrderId) {
        IPayPlugin plugin = PluginLookup.find(mPlugins, platform, cb);
        if (plugin != null) {
            plugin.confirmPay(cb, cpOrderId);
        }
    }

    /**
     * This callback receives a JSONArray, not a JSONObject, to match IPayPlugin.getUnconfirmPays.
     */
    public void getUnconfirmPays(PiCallback<JSONArray> cb, String platform, String role) {
        IPayPlugin plugin = PluginLookup.find(mPlugins, platform, cb);
        if (plugin != null) {
            plugin.getUnconfirmPays(cb, role);
        }
    }
}
