/*
 * Forwards channel-specific requests to one SpecialCallManager. There is a generic call chosen by
 * name, plus separate entries for the channel type, toolbar visibility and real-name verification,
 * each passing its callback and strings straight through.
 */
package com.pi.api.platform;

import com.pi.jsvm.IApiContext;
import com.pi.plugin_manager.SpecialCallManager;
import com.pi.util.PiCallback;

public class SpecialCall {

    private final SpecialCallManager mManager;

    public SpecialCall(IApiContext apiContext) {
        mManager = new SpecialCallManager();
    }

    /**
     * The name picks the operation, and args and payload go along unchanged.
     */
    public void call(PiCallback<Object> cb, String name, String args, String payload) {
        mManager.call(cb, name, args, payload);
    }

    public void getChannelType(PiCallback<Object> cb, String payload) {
        mManager.getChannelType(cb, payload);
    }

    public void showToolbar(PiCallback<Object> cb, String payload) {
        mManager.showToolbar(cb, payload);
    }

    public void hideToolbar(PiCallback<Object> cb, String payload) {
        mManager.hideToolbar(cb, payload);
    }

    public void verifyRealName(PiCallback<Object> cb, String args) {
        mManager.verifyRealName(cb, args);
    }

}
