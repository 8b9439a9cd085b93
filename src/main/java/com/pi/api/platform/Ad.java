/*
 * Exposes ad operations to the script API. Each call passes its callback and ad type string
 * unchanged to one AdManager built from the API context, so load, show, destroy and the close
 * listeners for a given type all go through that same manager.
 */
package com.pi.api.platform;

import com.pi.jsvm.IApiContext;
import com.pi.plugin_manager.AdManager;
import com.pi.util.PiCallback;

public class Ad {

    private final AdManager mManager;

    public Ad(IApiContext apiContext) {
        mManager = new AdManager(apiContext);
    }

    // ========================== interface ==========================

    public void load(PiCallback<Object> cb, String type) {
        mManager.load(cb, type);
    }

    public void show(PiCallback<Object> cb, String type) {
        mManager.show(cb, type);
    }

    public void destroy(String type) {
        mManager.destroy(type);
    }

    public void onClose(PiCallback<String> cb, String type) {
        mManager.onClose(cb, type);
    }

    public void offClose(String type) {
        mManager.offClose(type);
    }
}
