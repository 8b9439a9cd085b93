package com.pi.plugin_ad_cxx;

import com.pi.plugin.interfaces.constant.AdKey;

/**
 * Stand-in for the cxx interstitial ad plug-in (an ad service, not rebuilt): shows on the current
 * activity, see CxxAdPlugin.
 */
public class AdInterstitialPlugin extends CxxAdPlugin {
    public AdInterstitialPlugin() {
        super(AdKey.TYPE_INTERSTITIAL, null);
    }
}
