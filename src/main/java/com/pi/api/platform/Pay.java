/*
 * Passes pay requests, pay confirmations and queries for unconfirmed pays from the script API to
 * one PayManager, each with its callback, argument string and payload unchanged. Results arrive
 * through the callbacks as a JSON object or a JSON array.
 */
package com.pi.api.platform;

import com.pi.jsvm.IApiContext;
import com.pi.plugin_manager.PayManager;
import com.pi.util.PiCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class Pay {

    private final PayManager mManager;

    public Pay(IApiContext apiContext) {
        mManager = new PayManager();
    }

    public void pay(PiCallback<JSONObject> cb, String args, String payload) {
            mManager.pay(cb, args, payload);
    }

    public void confirmPay(PiCallback<JSONObject> cb, String args, String payload) {
            mManager.confirmPay(cb, args, payload);
    }

    public void getUnconfirmPays(PiCallback<JSONArray> cb, String args, String payload) {
            mManager.getUnconfirmPays(cb, args, payload);
    }

}
