/*
 * Pay plugin that parses the game's payment JSON into the SDK's pay info and starts the payment.
 * The outcome reaches the callback stored in SdkInstance through its onPay listener. Queries for
 * unconfirmed payments and confirmations are answered at once with empty success results.
 */
package com.pi.plugin_qianyou;

import com.obmebex.sdkall.QYManager;
import com.obmebex.sdkall.entity.QYPayInfo;
import com.pi.plugin.interfaces.IPayPlugin;
import com.pi.util.LogUtils;
import com.pi.util.PiCallback;
import com.pi.util.PiResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayPlugin implements IPayPlugin {

    @Override
    public String getName() {
        return SdkInstance.getInstance().getName();
    }

    @Override
    public void pay(PiCallback<JSONObject> cb, String paymentInfo) {
        // Stored first, because the payment result arrives asynchronously in SdkInstance.onPay,
        // which calls this callback.
        SdkInstance.getInstance().setPayCb(cb);

        LogUtils.d("qianyou sdk::PayPlugin pay");
        // Every key read below is required, since getString and getInt throw JSONException when a
        // key is missing. That exception is only printed, and then no payment request is sent.
        try {
            JSONObject data = new JSONObject(paymentInfo);
            QYPayInfo payinfo=new QYPayInfo();
            // cpOrderId is read twice: here as the order id, and again just below as the callback
            // string.
            payinfo.setCpOrderId(data.getString("cpOrderId"));
            payinfo.setRoleId(data.getString("roleId"));
            payinfo.setRoleName(data.getString("roleName"));
            /**
             * 回调参数，QY服务器会原路返回给CP
             */
            payinfo.setCallBackStr(data.getString("cpOrderId"));
            /**
             * 商品ID
             */
            payinfo.setProductId(data.getString("productId"));
            /**
             * 商品价钱
             */
            payinfo.setMoney(data.getInt("amount"));
            /**
             * 支付方式，固定为0
             */
            payinfo.setPayType(0);
            payinfo.setMoreCharge(0);
            /**
             *商品名称
             */
            payinfo.setProductName(data.getString("productName"));
            /**
             *商品比例
             */
            payinfo.setRate(data.getInt("rate"));
            /**
             *游戏币的名字
             */
            payinfo.setGameGold(data.getString("gameGold"));
            /**
             *额外参数
             */
            payinfo.setExStr("ext");
            LogUtils.d("paymentInfo=====", payinfo);
            // Returns without a result. The outcome comes later through SdkInstance.onPay.
            QYManager.getInstace().pay(payinfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getUnconfirmPays(PiCallback<JSONArray> cb, String role) {
        LogUtils.d("quicksdk::PayPlugin getUnconfirmPays");
        if (cb != null) {
            // Always reports code 0 with an empty array, because this plugin keeps no record of
            // pending orders.
            cb.on(new PiResult<>(0, new JSONArray()));
        }
    }

    @Override
    public void confirmPay(PiCallback<JSONObject> cb, String cpOrderId) {
        LogUtils.d("quicksdk::PayPlugin confirmPay");

        if (cb != null) {
            // Reports success without contacting the SDK, and cpOrderId is not used.
            cb.on(new PiResult<>(0, new JSONObject()));
        }
    }
}
