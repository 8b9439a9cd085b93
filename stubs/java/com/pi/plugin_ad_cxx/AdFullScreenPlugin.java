package com.pi.plugin_ad_cxx;

import com.pi.plugin.interfaces.constant.AdKey;

/**
 * Stand-in for the cxx full-screen ad plug-in (an ad service, not rebuilt): shows on the current
 * activity, see CxxAdPlugin.
 */
public class AdFullScreenPlugin extends CxxAdPlugin {
    public AdFullScreenPlugin() {
        super(AdKey.TYPE_FULLSCREEN, null);
    }
}
