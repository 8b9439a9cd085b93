/*
 * Lazily creates one cached thread pool shared by all callers. It reuses idle threads and adds new
 * ones without limit when tasks arrive in bursts.
 */
package com.pi.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared cached thread pool for background work.
 */
public final class ThreadUtils {
    private static ExecutorService sCachedPool;

    /**
     * synchronized, so concurrent first calls still get the same pool.
     */
    public static synchronized ExecutorService getCachedPool() {
        if (sCachedPool == null) {
            sCachedPool = Executors.newCachedThreadPool();
        }
        return sCachedPool;
    }
}
