package com.pi.plugin_ad_cxx;

import com.pi.plugin.interfaces.constant.AdKey;

/**
 * Stand-in for the cxx reward ad plug-in (an ad service, not rebuilt): shows on the current
 * activity, see CxxAdPlugin.
 */
public class AdRewardPlugin extends CxxAdPlugin {
    public AdRewardPlugin() {
        super(AdKey.TYPE_REWARD, null);
    }
}
