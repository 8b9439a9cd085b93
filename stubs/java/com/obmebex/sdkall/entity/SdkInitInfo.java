package com.obmebex.sdkall.entity;

import android.content.Context;

/**
 * Stand-in for the QY channel SDK (not served): what init is given.
 */
public class SdkInitInfo {

    private Context mCtx;

    public Context getmCtx() {
        return mCtx;
    }

    public void setmCtx(Context mCtx) {
        this.mCtx = mCtx;
    }
}
