/*
 * Single contract for handing API code the Activity it should act on.
 */
package com.pi.jsvm;

import android.app.Activity;

/**
 * What an API class gets on creation: the activity it works on.
 */
public interface IApiContext {
    Activity getActivity();
}
