/*
 * Fills the AppConfig that HookApplication works from. AppApplication is added first.
 * AutoTinkerApplication would come next, but useTinker is parsed from the literal "false". Each
 * plugin Application is then created by reflection through its public no-argument constructor and
 * added in the order written. A class that is absent or cannot be constructed throws, is printed,
 * and is left out; the remaining blocks still run.
 */
package com.pi.webview_app.app;

import android.app.Application;
import android.util.Log;

import com.pi.webview_app.app.hookapp.HookApplication;
import com.tencent.tinker.AutoTinkerApplication;

public class TrueApplication extends HookApplication {

    @Override
    public void addApplications(AppConfig config) {
        // Boolean.parseBoolean("false") is always false, so the Tinker block below never runs as
        // written.
        boolean useTinker = Boolean.parseBoolean("false");
        config.add(new AppApplication());

        if (useTinker) {
            config.add(new AutoTinkerApplication());
        }
        // Each plugin gets its own try block, so one missing plugin does not stop the ones after
        // it from being added.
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
        try {
            Class disClass = Class.forName("com.pi.plugin_msa.MsaApplication");
            config.add((Application) disClass.getConstructor().newInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class disClass = Class.forName("com.pi.plugin_muxue.MuxueApplication");
            config.add((Application) disClass.getConstructor().newInstance());
            Log.d("Test","MuxueApplication");
        } catch (Exception e) {
            Log.d("Test","MuxueApplication 实例化失败");
            e.printStackTrace();
        }
        try {
            Log.d("log","gggggg");
            Class disClass = Class.forName("com.pi.plugin_quicksdk.QuickApplication");
            Application baseApplication = (Application) disClass.getConstructor().newInstance();
            config.add(baseApplication);
            Log.d("application==",String.valueOf(baseApplication));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class disClass = Class.forName("com.pi.plugin_daqian.DaqianApplication");
            config.add((Application) disClass.getConstructor().newInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class disClass = Class.forName("com.pi.plugin_ad_baidu.BaiduApplication");
            config.add((Application) disClass.getConstructor().newInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class disClass = Class.forName("com.pi.plugin_qianyou.QianyouApplication");
            config.add((Application) disClass.getConstructor().newInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
