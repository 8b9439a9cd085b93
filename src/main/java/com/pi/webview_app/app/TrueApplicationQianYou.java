/*
 * Fills the AppConfig for HookApplicationQianYou with AppApplication followed by four plugin
 * applications loaded by reflection. Any plugin class that is absent or fails to construct is
 * skipped. Compared with TrueApplication, this list has no Tinker option and leaves out the msa,
 * muxue, quicksdk, daqian, baidu and qianyou plugins.
 */
package com.pi.webview_app.app;

import android.app.Application;

import com.pi.webview_app.app.hookapp.HookApplicationQianYou;

public class TrueApplicationQianYou extends HookApplicationQianYou {

    @Override
    public void addApplicationsQianYou(AppConfig config) {
        config.add(new AppApplication());

        // Each plugin is added independently in this order; a failure prints its stack trace and
        // moves on to the next block.
        try {
            Class disClass = Class.forName("com.pi.plugin_yc.YcApplication");
            config.add((Application) disClass.getConstructor().newInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class disClass = Class.forName("com.pi.plugin_dw.DwApplication");
            config.add((Application) disClass.getConstructor().newInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class disClass = Class.forName("com.pi.plugin_ad_cxx.CxxApplication");
            config.add((Application) disClass.getConstructor().newInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class disClass = Class.forName("com.pi.plugin_huawei.HuaWeiApplication");
            config.add((Application) disClass.getConstructor().newInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
