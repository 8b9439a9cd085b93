/*
 * Forwards login, logout and listener registration calls from the script API to a single
 * LoginManager, passing each callback and argument string through unchanged. Results come back
 * only through the callbacks and never as return values.
 */
package com.pi.api.platform;

import com.pi.jsvm.IApiContext;
import com.pi.plugin_manager.LoginManager;
import com.pi.util.PiCallback;

import org.json.JSONObject;

public class Login {

    private LoginManager mManager;

    public Login(IApiContext apiContext) {
        // The manager is built without the API context, unlike the ad bridge.
        mManager = new LoginManager();
    }

    public void login(PiCallback<JSONObject> cb, String args) {
        mManager.login(cb, args);
    }

    public void logout(PiCallback<Object> cb, String args) {
        mManager.logout(cb, args);
    }

    public void registerLoginCb(PiCallback<JSONObject> cb, String args) {
        mManager.registerLoginCb(cb, args);
    }

    public void unRegisterLoginCb(PiCallback<Object> cb, String args) {
        mManager.unRegisterLoginCb(cb, args);
    }

    public void registerLogoutCb(PiCallback<Object> cb, String args) {
        mManager.registerLogoutCb(cb, args);
    }

    public void unRegisterLogoutCb(PiCallback<Object> cb, String args) {
        mManager.unRegisterLogoutCb(cb, args);
    }

    public void registerAccountSwitchCb(PiCallback<JSONObject> cb, String args) {
        mManager.registerAccountSwitchCb(cb, args);
    }

    /**
     * Callers must use this exact spelling, which differs in case from the manager's
     * unregisterAccountSwitchCb that it forwards to.
     */
    public void UnRegisterAccountSwitchCb(PiCallback<JSONObject> cb, String args) {
        mManager.unregisterAccountSwitchCb(cb, args);
    }

}
