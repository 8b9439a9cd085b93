/*
 * Contract for a platform's pay plug-in, driven by PayManager: start a payment, list unconfirmed
 * ones for a role, confirm by order id.
 */
package com.pi.plugin.interfaces;

import com.pi.plugin.interfaces.base.IPlugin;
import com.pi.util.PiCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IPayPlugin extends IPlugin {
    void pay(PiCallback<JSONObject> cb, String paymentInfo);

    void getUnconfirmPays(PiCallback<JSONArray> cb, String role);

    void confirmPay(PiCallback<JSONObject> cb, String cpOrderId);
}
