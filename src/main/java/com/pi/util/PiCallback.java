/*
 * Has a single method, so a lambda can receive the PiResult.
 */
package com.pi.util;

/**
 * Answer of an asynchronous call: the API classes hand their results to it.
 */
public interface PiCallback<T> {
    void on(PiResult<T> result);
}
