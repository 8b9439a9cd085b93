/*
 * Extends IApiContext with the two ways a native call returns to JS: a result code with JSON, or a
 * thrown error.
 */
package com.pi.jsvm;

/**
 * The JS side of the bridge: answers a call through its callback id, or throws in JS.
 */
public interface IJsVm extends IApiContext {
    void callJS(int callBackId, int code, String json);

    void throwJS(int callBackId, String className, String method, String msg);
}
