package com.pi.plugin_ad_cxx;

import android.app.Activity;

import com.pi.plugin.interfaces.constant.AdKey;

/**
 * Stand-in for the cxx splash ad plug-in (an ad service, not rebuilt): shows on the given
 * activity, see CxxAdPlugin.
 */
public class AdSplashPlugin extends CxxAdPlugin {
    public AdSplashPlugin(Activity activity) {
        super(AdKey.TYPE_SPLASH, activity);
    }
}
