package com.obmebex.sdkall.listener;

/**
 * Stand-in for the QY channel SDK (not served): the listener the SDK answers through. Code 0 means
 * success.
 */
public interface SDKListener {

    void onInit(int code);

    void onLogin(Object info, int code);

    void onLogout(int code);

    void onPay(int code);

    void onExit(int code);
}
