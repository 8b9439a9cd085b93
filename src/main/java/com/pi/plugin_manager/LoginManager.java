/*
 * Each method looks the platform up through PluginLookup.find and acts only when a plug-in is
 * found. When none is found, find has already answered the callback with code 2, so nothing more
 * is done here. Most calls hand the callback to the plug-in, which answers it. The two unRegister
 * calls answer code 0 themselves, because the plug-in methods take no callback.
 */
package com.pi.plugin_manager;

import com.pi.plugin.interfaces.ILoginPlugin;
import com.pi.plugin_manager.utils.PluginUtils;
import com.pi.util.PiCallback;
import com.pi.util.PiResult;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands each Login call to the login plug-in of the platform named by the call.
 */
public class LoginManager {
    /**
     * Platform name to plug-in; filled only in the constructor, so every later lookup sees the
     * same fixed set.
     */
    private final Map<String, ILoginPlugin> mPlugins = new HashMap<>();

    public LoginManager() {
        // PluginUtils decides which plug-ins exist; a platform it does not add always gets the
        // code-2 answer.
        PluginUtils.addLoginPlugins(mPlugins);
    }

    public void login(PiCallback<JSONObject> cb, String platform) {
        ILoginPlugin plugin = PluginLookup.find(mPlugins, platform, cb);
        if (plugin != null) {
            // No answer is sent here; the login plug-in owns the callback from now on.
            plugin.login(cb);
        }
    }

    public void logout(PiCallback<Object> cb, String platform) {
        ILoginPlugin plugin = PluginLookup.find(mPlugins, platform, cb);
        if (plugin != null) {
            plugin.logout(cb);
        }
    }

    public void registerLoginCb(PiCallback<JSONObject> cb, String platform) {
        ILoginPlugin plugin = PluginLookup.find(mPlugins, platform, cb);
        if (plugin != null) {
            plugin.registerLoginCb(cb);
        }
    }

    /**
     * Takes an Object callback although login callbacks elsewhere are JSONObject, because the only
     * answer is an empty success.
     */
    public void unRegisterLoginCb(PiCallback<Object> cb, String platform) {
        ILoginPlugin plugin = PluginLookup.find(mPlugins, platform, cb);
        if (plugin != null) {
            // The plug-in method returns nothing and takes no callback, so success (code 0, no
            // data) is reported right after it returns.
            plugin.unRegisterLoginCb();
            cb.on(new PiResult<>(0, null, null));
        }
    }

    public void registerLogoutCb(PiCallback<Object> cb, String platform) {
        ILoginPlugin plugin = PluginLookup.find(mPlugins, platform, cb);
        if (plugin != null) {
            plugin.registerLogoutCb(cb);
        }
    }

    public void unRegisterLogoutCb(PiCallback<Object> cb, String platform) {
        ILoginPlugin plugin = PluginLookup.find(mPlugins, platform, cb);
        if (plugin != null) {
            // Same pattern as unRegisterLoginCb: the plug-in is told first, then code 0 is sent
            // here.
            plugin.unRegisterLogoutCb();
            cb.on(new PiResult<>(0, null, null));
        }
    }

    public void registerAccountSwitchCb(PiCallback<JSONObject> cb, String platform) {
        ILoginPlugin plugin = PluginLookup.find(mPlugins, platform, cb);
        if (plugin != null) {
            plugin.registerAccountSwitchCb(cb);
        }
    }

    /**
     * Unlike the other unRegister calls, the callback itself goes to the plug-in, and no answer is
     * sent here.
     */
    public void unregisterAccountSwitchCb(PiCallback<JSONObject> cb, String platform) {
        ILoginPlugin plugin = PluginLookup.find(mPlugins, platform, cb);
        if (plugin != null) {
            plugin.unregisterAccountSwitchCb(cb);
        }
    }
}
