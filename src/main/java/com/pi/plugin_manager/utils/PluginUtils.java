/*
 * Collects plugin class names for the configured SDK platforms and turns them into plugin
 * instances. scanPlugins reads the platform config, scans the classes under a package and stores
 * every matching class name in the shared static pluginList. Each add* method then filters that
 * list by a class-name substring and instantiates the matches by reflection. It adds them to the
 * caller's list, or puts them into the caller's map keyed by the plugin's getName. scanPlugins
 * must therefore run before the add* methods, except the two auto-test methods, which read the
 * platform config directly and use fixed class names.
 */
package com.pi.plugin_manager.utils;

import android.app.Activity;

import com.pi.other.PiLog;
import com.pi.plugin.interfaces.IAdPlugin;
import com.pi.plugin.interfaces.IAutoTestPlugin;
import com.pi.plugin.interfaces.ILoginPlugin;
import com.pi.plugin.interfaces.IPayPlugin;
import com.pi.plugin.interfaces.IPiAutoTestPlugin;
import com.pi.plugin.interfaces.IPushPlugin;
import com.pi.plugin.interfaces.ISharePlugin;
import com.pi.plugin.interfaces.ISpecialCall;
import com.pi.plugin.interfaces.IUploadPlugin;
import com.pi.plugin.interfaces.base.IInitPlugin;
import com.pi.plugin.interfaces.bean.SdkPlatformListBean;
import com.pi.plugin.interfaces.constant.SdkPlatform;
import com.pi.util.CodeUtils;
import com.pi.util.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class PluginUtils {
    /**
     * Filled only by scanPlugins and never cleared here, so a second scan appends the same names
     * again.
     */
    public static ArrayList<String> pluginList = new ArrayList<>();

    /**
     * Keeps every scanned class whose full name contains a configured platform name, or that
     * name's alias. Without a platform config, no class is kept.
     */
    public static void scanPlugins() {
        // Writes a step record to the log before the platform config is read, whether or not a
        // config is present.
        PiLog.piInfo("[\"{\\\"step\\\":1020,\\\"stepname\\\":\\\"android-initSdkPlugin\\\"}\"]");
        SdkPlatformListBean sdkPlatformListBean = SdkPlatform.getSdkPlatformListBean();
        if (sdkPlatformListBean == null || sdkPlatformListBean.list == null) {
            return;
        }
        // The package is scanned once, and each platform is then compared with every scanned
        // class, so the work grows as platforms × classes.
        ArrayList<Class> classes = CodeUtils.getClassByPackageNameOrParentClass(CodeUtils.sPackageNameM, null);
        for (SdkPlatformListBean.SdkPlatformBean sdkPlatformBean : sdkPlatformListBean.list) {
            if (sdkPlatformBean.name != null && classes != null && classes.size() > 0) {
                for (Class<?> clazz : classes) {
                    // platform names whose plugin package uses a different name
                    String pluginType = sdkPlatformBean.name;
                    if (Objects.equals(sdkPlatformBean.name, "tapdb")) {
                        pluginType = "taptap";
                    }
                    if (Objects.equals(sdkPlatformBean.name, "zfb")) {
                        pluginType = "zhifubao";
                    }
                    if (Objects.equals(sdkPlatformBean.name, "csj")) {
                        pluginType = "bytedance";
                    }
                    if (Objects.equals(sdkPlatformBean.name, "huaweiad")) {
                        pluginType = "ad_huawei";
                    }
                    if (Objects.equals(sdkPlatformBean.name, "ks_ad")) {
                        pluginType = "plugin_ks";
                    }
                    // The match is a plain substring test on the full class name. For example,
                    // platform "tapdb" becomes "taptap" and keeps a class named
                    // com.pi.plugin_taptap.InitPlugin. The "$" test drops nested and anonymous
                    // classes, whose binary names contain it.
                    if (clazz.getName().contains(pluginType) && !clazz.getName().contains("$")) {
                        LogUtils.d("clazz.getName() == ", clazz.getName());
                        pluginList.add(clazz.getName());
                    }
                }
            }
            // For zfb a second package, sPackageNameZfb, is scanned as well, using the same
            // "zhifubao" alias and "$" filter. Its matches are appended after those from the main
            // scan.
            if (Objects.equals(sdkPlatformBean.name, "zfb")) {
                ArrayList<Class> zfbClasses = CodeUtils.getClassByPackageNameOrParentClass(CodeUtils.sPackageNameZfb, null);
                if (zfbClasses.size() > 0) {
                    for (Class<?> clazz : zfbClasses) {
                        String pluginType = sdkPlatformBean.name;
                        if (Objects.equals(sdkPlatformBean.name, "zfb")) {
                            pluginType = "zhifubao";
                        }
                        if (clazz.getName().contains(pluginType) && !clazz.getName().contains("$")) {
                            pluginList.add(clazz.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Splash plugins are built with the Activity constructor, all others with the no-arg one. A
     * class that fails to instantiate is skipped.
     */
    public static void addSplashPlugins(List<IAdPlugin> list, Activity act) {
        for (String clazz : pluginList) {
            // The Activity is passed to the plugin's constructor, so a splash class needs a public
            // constructor taking exactly one Activity.
            if (clazz.contains("AdSplashPlugin")) {
                IAdPlugin adPlugin = (IAdPlugin) getSplashPlugin(clazz, act);
                if (adPlugin != null) {
                    list.add(adPlugin);
                }
            }
        }
    }


    /**
     * Appends a new instance of each listed class whose name contains AdInterstitialPlugin, in
     * pluginList order. A class that cannot be built gives null and is skipped, and calling this
     * twice adds a second set of instances.
     */
    public static void addInterstitialPlugins(List<IAdPlugin> list) {
        for (String clazz : pluginList) {
            if (clazz.contains("AdInterstitialPlugin")) {
                IAdPlugin adPlugin = (IAdPlugin) getPlugin(clazz);
                if (adPlugin != null) {
                    list.add(adPlugin);
                }
            }
        }
    }

    /**
     * Same filtering as the interstitial method, for AdRewardPlugin. The whole target list is
     * logged after each match.
     */
    public static void addRewardPlugins(List<IAdPlugin> list) {
        for (String clazz : pluginList) {
            if (clazz.contains("AdRewardPlugin")) {
                IAdPlugin adPlugin = (IAdPlugin) getPlugin(clazz);
                if (adPlugin != null) {
                    list.add(adPlugin);
                }
                LogUtils.d("list AdRewardPlugin== ", list);
            }
        }
    }

    /**
     * Appends instances of the classes whose names contain AdFullScreenPlugin. Failed
     * instantiations are skipped.
     */
    public static void addFullScreenPlugins(List<IAdPlugin> list) {
        for (String clazz : pluginList) {
            if (clazz.contains("AdFullScreenPlugin")) {
                IAdPlugin adPlugin = (IAdPlugin) getPlugin(clazz);
                if (adPlugin != null) {
                    list.add(adPlugin);
                }

            }
        }
    }

    /**
     * Any listed class whose name contains "InitPlugin" matches, including longer names that end
     * in it. The instances keep pluginList order, which follows platform config order and then
     * scan order.
     */
    public static void addInitPlugins(List<IInitPlugin> list) {
        for (String clazz : pluginList) {
            if (clazz.contains("InitPlugin")) {
                IInitPlugin initPlugin = (IInitPlugin) getPlugin(clazz);
                if (initPlugin != null) {
                    list.add(initPlugin);
                }
                LogUtils.d("list2_init = ", clazz);
            }
        }
    }

    /**
     * The map is keyed by each plugin's getName. If two login classes report the same name, the
     * one later in pluginList replaces the earlier one.
     */
    public static void addLoginPlugins(Map<String, ILoginPlugin> list) {
        for (String clazz : pluginList) {
            if (clazz.contains("LoginPlugin")) {
                ILoginPlugin loginplugin = (ILoginPlugin) getPlugin(clazz);
                if (loginplugin != null) {
                    list.put(loginplugin.getName(), loginplugin);
                }
            }
        }
    }

    /**
     * Pay plugins are keyed by getName, so a name already in the map is overwritten.
     */
    public static void addPayPlugins(Map<String, IPayPlugin> list) {
        for (String clazz : pluginList) {
            if (clazz.contains("PayPlugin")) {
                IPayPlugin payplugin = (IPayPlugin) getPlugin(clazz);
                if (payplugin != null) {
                    list.put(payplugin.getName(), payplugin);
                }
            }

        }
    }

    /**
     * Push plugins follow the same rule: a substring match on "PushPlugin", keyed by getName.
     */
    public static void addPushPlugins(Map<String, IPushPlugin> list) {
        for (String clazz : pluginList) {
            if (clazz.contains("PushPlugin")) {
                IPushPlugin pushplugin = (IPushPlugin) getPlugin(clazz);
                if (pushplugin != null) {
                    list.put(pushplugin.getName(), pushplugin);
                }
            }

        }
    }

    /**
     * Share plugins match "SharePlugin" and are keyed by the name they report.
     */
    public static void addSharePlugins(Map<String, ISharePlugin> list) {
        for (String clazz : pluginList) {
            if (clazz.contains("SharePlugin")) {
                ISharePlugin shareplugin = (ISharePlugin) getPlugin(clazz);
                if (shareplugin != null) {
                    list.put(shareplugin.getName(), shareplugin);
                }
            }
        }
    }

    /**
     * Upload plugins match "UploadPlugin". A duplicate name replaces the earlier entry.
     */
    public static void addUploadPlugins(Map<String, IUploadPlugin> list) {
        for (String clazz : pluginList) {
            if (clazz.contains("UploadPlugin")) {
                IUploadPlugin uploadplugin = (IUploadPlugin) getPlugin(clazz);
                if (uploadplugin != null) {
                    list.put(uploadplugin.getName(), uploadplugin);
                }
            }
        }
    }

    /**
     * Matches "SpecialCall" anywhere in the class name, not only as a suffix.
     */
    public static void addSpecialCallPlugins(Map<String, ISpecialCall> list) {
        for (String clazz : pluginList) {
            if (clazz.contains("SpecialCall")) {
                ISpecialCall specialCall = (ISpecialCall) getPlugin(clazz);
                if (specialCall != null) {
                    list.put(specialCall.getName(), specialCall);
                }
            }
        }
    }

    /**
     * Does not use pluginList. Only a platform named "testweiyan" produces a plugin, from one
     * fixed class name, and every other name leaves the map unchanged.
     */
    public static void addAutoTestPlugins(Map<String, IAutoTestPlugin> list) {
        SdkPlatformListBean sdkPlatformListBean = SdkPlatform.getSdkPlatformListBean();
        if (sdkPlatformListBean != null && sdkPlatformListBean.list != null) {
            for (SdkPlatformListBean.SdkPlatformBean sdkPlatformBean : sdkPlatformListBean.list) {
                if (sdkPlatformBean.name != null) {
                    IAutoTestPlugin plugin = null;
                    switch (sdkPlatformBean.name) {
                        case "testweiyan":
                            plugin = (IAutoTestPlugin) getPlugin("com.pi.plugin_autotest_weiyan.AutoTestPlugin");
                            break;
                    }
                    if (plugin != null) {
                        list.put(plugin.getName(), plugin);
                    }
                }
            }
        }
    }

    /**
     * Like addAutoTestPlugins, but only the platform name "testpi" maps to a fixed class.
     */
    public static void addPiAutoTestPlugins(Map<String, IPiAutoTestPlugin> list) {
        SdkPlatformListBean sdkPlatformListBean = SdkPlatform.getSdkPlatformListBean();
        if (sdkPlatformListBean != null && sdkPlatformListBean.list != null) {
            for (SdkPlatformListBean.SdkPlatformBean sdkPlatformBean : sdkPlatformListBean.list) {
                if (sdkPlatformBean.name != null) {
                    IPiAutoTestPlugin plugin = null;
                    switch (sdkPlatformBean.name) {
                        case "testpi":
                            plugin = (IPiAutoTestPlugin) getPlugin("com.pi.plugin_autotest_pi.AutoTestPlugin");
                            break;
                    }
                    if (plugin != null) {
                        list.put(plugin.getName(), plugin);
                    }
                }
            }
        }
    }

    /**
     * Needs a public no-argument constructor. A missing class, missing constructor, access error
     * or exception thrown by the constructor is printed and turned into null, and callers skip
     * null.
     */
    private static Object getPlugin(String clazzName) {
        try {
            return Class.forName(clazzName).getConstructor().newInstance();
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same reflective path as getPlugin, but it looks up the constructor taking one Activity and
     * passes act to it.
     */
    private static Object getSplashPlugin(String clazzName, Activity act) {
        try {
            return Class.forName(clazzName).getConstructor(Activity.class).newInstance(act);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

}
