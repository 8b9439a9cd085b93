/*
 * Holds a status code, an optional message and typed data in public mutable fields. The two
 * shorter constructors leave msg or data null.
 */
package com.pi.util;

/**
 * Result of a call: code 0 is success, 2 a failure, -99 a JS exception.
 */
public class PiResult<T> {
    public int code;
    public String msg;
    public T data;

    public PiResult(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public PiResult(int code, T data) {
        this(code, null, data);
    }

    public PiResult(int code, String msg) {
        this(code, msg, null);
    }

    @Override
    public String toString() {
        return "PiResult{code=" + code + ", msg=" + msg + ", data=" + data + "}";
    }
}
