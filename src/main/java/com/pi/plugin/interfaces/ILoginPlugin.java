/*
 * Contract a platform's login plug-in fulfils; LoginManager forwards to it. Login and
 * account-switch results carry JSONObject, logout results Object, and the unRegister methods take
 * no callback.
 */
package com.pi.plugin.interfaces;

import com.pi.plugin.interfaces.base.IPlugin;
import com.pi.util.PiCallback;

import org.json.JSONObject;

public interface ILoginPlugin extends IPlugin {
    void login(PiCallback<JSONObject> cb);

    void logout(PiCallback<Object> cb);

    void registerLoginCb(PiCallback<JSONObject> cb);

    void unRegisterLoginCb();

    void registerLogoutCb(PiCallback<Object> cb);

    void unRegisterLogoutCb();

    void registerAccountSwitchCb(PiCallback<JSONObject> cb);

    void unregisterAccountSwitchCb(PiCallback<JSONObject> cb);
}
