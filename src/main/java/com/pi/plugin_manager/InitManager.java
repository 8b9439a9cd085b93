/*
 * Sets up init plugins on each construction: it clears the shared list, parses sdk_config.json
 * from assets and publishes the result through SdkPlatform, lets PluginUtils scan and add init
 * plugins, then sorts them by ascending priority and runs each in turn. The constructor fixes that
 * order, so the config is stored before scanning starts and no plugin runs until the whole list is
 * sorted.
 */
package com.pi.plugin_manager;

import com.google.gson.reflect.TypeToken;
import com.pi.other.PiLog;
import com.pi.plugin.interfaces.base.IInitPlugin;
import com.pi.plugin.interfaces.bean.SdkPlatformListBean;
import com.pi.plugin.interfaces.constant.SdkPlatform;
import com.pi.plugin_manager.utils.PluginUtils;
import com.pi.util.AssetsUtils;
import com.pi.util.JsonUtils;
import com.pi.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * @Description: Auto add plugins by config & package in apk.
 */
public class InitManager {
    /**
     * Static, so every InitManager shares it; the constructor clears it first, dropping plugins
     * added by an earlier instance before the list is rebuilt.
     */
    private static List<IInitPlugin> plugins = new ArrayList<>();

    public InitManager() {
        plugins.clear();
        initSdkJsonConfig();
        autoAddPlugins();
        sortPlugins();
    }

    private void initSdkJsonConfig() {
        String jsonString = AssetsUtils.getStringContent("sdk_config.json");
        SdkPlatformListBean listBean = JsonUtils.jsonToObj(jsonString, new TypeToken<SdkPlatformListBean>() {
        });
        SdkPlatform.setSdkPlatformListBean(listBean);
        // A null bean only logs a warning here; SdkPlatform has already stored it, so its getter
        // returns null.
        if (listBean != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("Plugins in apk: ");
            for (SdkPlatformListBean.SdkPlatformBean p : listBean.list) {
                sb.append(p.name + " | ");
            }
            LogUtils.d(sb.toString());
        } else {
            LogUtils.w("Plugins config was not read.");
        }
    }

    private void sortPlugins() {
        Collections.sort(plugins, new Comparator<IInitPlugin>() {
            @Override
            public int compare(IInitPlugin o1, IInitPlugin o2) {
                // Lower priority values run first; equal values keep the order PluginUtils added
                // them in, since Collections.sort is stable.
                return o1.getPriority() - o2.getPriority();
            }
        });
        for (IInitPlugin p : plugins) {
            try {
                // Each run is wrapped on its own, so a plugin that throws is logged and the rest
                // still run.
                p.run();
            } catch (Exception e) {
                String msg = "Plugin init err: " + e.getMessage();
                LogUtils.e(msg);
                PiLog.piError(msg);
                e.printStackTrace();
            }
        }
    }

    // = = = = = = = = = = = = = = =
    // = = = 自动加载模块 = = = = = =
    // = = = = = = = = = = = = = = =

    private void autoAddPlugins() {
        //scan the plugin classes
        PluginUtils.scanPlugins();
        //加载初始化插件
        PluginUtils.addInitPlugins(plugins);

    }
}
