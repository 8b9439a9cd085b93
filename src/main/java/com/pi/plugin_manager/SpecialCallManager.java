/*
 * Forwards special calls to the platform's ISpecialCall plug-in, gathered once in the constructor.
 * A missing platform has already been answered with code 2 by PluginLookup, so each method acts
 * only on a found plug-in. Every method passes the callback on unanswered, so the plug-in is
 * always the one that replies.
 */
package com.pi.plugin_manager;

import com.pi.plugin.interfaces.ISpecialCall;
import com.pi.plugin_manager.utils.PluginUtils;
import com.pi.util.PiCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands each SpecialCall call to the special-call plug-in of the platform named by the call.
 */
public class SpecialCallManager {
    /**
     * Platform name to plug-in; written only by PluginUtils in the constructor.
     */
    private final Map<String, ISpecialCall> mPlugins = new HashMap<>();

    public SpecialCallManager() {
        PluginUtils.addSpecialCallPlugins(mPlugins);
    }

    /**
     * args and payload are passed on as received; their meaning is up to the plug-in.
     */
    public void call(PiCallback<Object> cb, String platform, String args, String payload) {
        ISpecialCall plugin = PluginLookup.find(mPlugins, platform, cb);
        if (plugin != null) {
            plugin.call(cb, args, payload);
        }
    }

    /**
     * Reply, if any, comes from the plug-in; nothing is sent here after the call.
     */
    public void getChannelType(PiCallback<Object> cb, String platform) {
        ISpecialCall plugin = PluginLookup.find(mPlugins, platform, cb);
        if (plugin != null) {
            plugin.getChannelType(cb);
        }
    }

    /**
     * showToolbar and hideToolbar are separate plug-in calls; no toolbar state is kept here.
     */
    public void showToolbar(PiCallback<Object> cb, String platform) {
        ISpecialCall plugin = PluginLookup.find(mPlugins, platform, cb);
        if (plugin != null) {
            plugin.showToolbar(cb);
        }
    }

    public void hideToolbar(PiCallback<Object> cb, String platform) {
        ISpecialCall plugin = PluginLookup.find(mPlugins, platform, cb);
        if (plugin != null) {
            plugin.hideToolbar(cb);
        }
    }

    /**
     * The result type is left to the plug-in, as with the other calls here.
     */
    public void verifyRealName(PiCallback<Object> cb, String platform) {
        ISpecialCall plugin = PluginLookup.find(mPlugins, platform, cb);
        if (plugin != null) {
            plugin.verifyRealName(cb);
        }
    }
}
