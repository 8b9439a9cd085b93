/*
 * Platform-specific extras driven by SpecialCallManager; every result comes back untyped as Object
 * through the given callback.
 */
package com.pi.plugin.interfaces;

import com.pi.plugin.interfaces.base.IPlugin;
import com.pi.util.PiCallback;

public interface ISpecialCall extends IPlugin {
    void call(PiCallback<Object> cb, String args, String payload);

    void getChannelType(PiCallback<Object> cb);

    void showToolbar(PiCallback<Object> cb);

    void hideToolbar(PiCallback<Object> cb);

    void verifyRealName(PiCallback<Object> cb);
}
