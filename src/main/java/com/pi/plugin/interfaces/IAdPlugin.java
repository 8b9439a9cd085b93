package com.pi.plugin.interfaces;

import com.pi.plugin.interfaces.base.IPlugin;
import com.pi.util.PiCallback;

/**
 * @Description: Interface for Ad Plugins
 */

public interface IAdPlugin extends IPlugin {
    /**
     * Load plugin, the result is passed to the callback
     */
    void load(PiCallback<Object> cb);

    /**
     * Show ad, and return result
     */
    void show(PiCallback<Object> cb);

    /**
     * Listener ad closed
     */
    void onClose(PiCallback<String> cb);

    /**
     * Remove ad close listener
     */
    void offClose();

    /**
     * Destroy ad
     */
    void destroy();

    /**
     * AdManager sorts plugins ascending by this value, so lower values are tried first. sortAd
     * sets it from the position in the ad order.
     */
    int getPriority();

    void setPriority(int priority);
}
