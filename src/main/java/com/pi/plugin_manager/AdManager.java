/*
 * Manages four ordered lists of ad plugins (splash, interstitial, reward, fullscreen), filled by
 * PluginUtils in the constructor and reordered by an ad order JSON from the configured URL or from
 * the copy cached in SPUtils. load starts at the front of a type's list, and loopLoad moves to the
 * next plugin after each failed load, leaving the per-type current index on the plugin that
 * answered last. show, destroy, onClose and offClose act on the plugin at that index, so load is
 * expected first. The online order arrives asynchronously, so sortAd may reorder a list mid-load
 * and moves the index with its plugin.
 */
package com.pi.plugin_manager;

import android.text.TextUtils;

import com.pi.jsvm.IApiContext;
import com.pi.other.PiLog;
import com.pi.plugin.interfaces.IAdPlugin;
import com.pi.plugin.interfaces.constant.AdKey;
import com.pi.plugin_manager.utils.PluginUtils;
import com.pi.util.AppUtil;
import com.pi.util.LogUtils;
import com.pi.util.OkHttpUtils;
import com.pi.util.PiCallback;
import com.pi.util.PiResult;
import com.pi.util.SPUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description: Ad module manager, will sorted by ad order
 */
public class AdManager {
    /**
     * Each list's order is the fallback order for its type, with index 0 tried first; the lists
     * are filled once by autoAddPlugins and afterwards only reordered in place by sortAd.
     */
    private List<IAdPlugin> mAdSplashPlugins = new ArrayList<>();
    private List<IAdPlugin> mAdInterstitialPlugins = new ArrayList<>();
    private List<IAdPlugin> mAdRewardPlugins = new ArrayList<>();
    private List<IAdPlugin> mAdFullScreenPlugins = new ArrayList<>();
    /**
     * Index of the plugin in use for each type. load resets it to 0, each failed load advances it
     * by one, and sortAd moves it with its plugin. show, destroy, onClose and offClose act on the
     * plugin at this index.
     */
    private int mSplashCurrentIndex;
    private int mInterstitialCurrentIndex;
    private int mRewardCurrentIndex;
    private int mFullScreenCurrentIndex;
    /**
     * Used only for the activity handed to splash plugins when the lists are filled.
     */
    private final IApiContext mApiContext;

    /**
     * Get the context to have access to plugin config.
     *
     * @param apiContext context
     */
    public AdManager(IApiContext apiContext) {
        // Set before init, because autoAddPlugins reads the activity from it.
        mApiContext = apiContext;
        // The lists must be filled before initAdOrder, since sortAd only assigns priorities to
        // plugins already in them and ignores names with no matching plugin.
        init();
        //sort the ad plugins by the configured ad order
        initAdOrder();
    }

    /**
     * Get ad order array from server, str build like:
     * [{"adType":"splash","ads":["csj","bqt","pangle","cxx"]}, {"adType":"..","ads":["..."]}]
     */
    private void initAdOrder() {
        // An empty or missing ad_order_url takes the cached path below instead of the network.
        String adOrderUrl = AppUtil.getConfig("ad_order_url");
        if (TextUtils.isEmpty(adOrderUrl)) {
            LogUtils.w("The URL to get the AD order is not configured.");
            // sortAd writes this key only after a full successful sort, so it holds the last order
            // that parsed.
            String adOrderJsonArray = SPUtils.getParam("adOrderJsonArray", null);
            // With no cached order nothing is sorted and each list keeps the order PluginUtils
            // added plugins in.
            if (adOrderJsonArray != null) {
                sortAd(adOrderJsonArray);
            }
        } else {
            // The request is asynchronous: the constructor returns before the order is applied, so
            // a load can start on the unsorted lists.
            OkHttpUtils.getInstance().getForString(adOrderUrl, new OkHttpUtils.HttpCallback() {
                @Override
                public void onSuccess(String res) {
                    LogUtils.d("Success to get AD order online, adOrderUrl: " + adOrderUrl, "AD order json: " + res);
                    // The response is applied and, if it parses, cached by sortAd.
                    sortAd(res);
                }

                @Override
                public void onFail(Exception e) {
                    LogUtils.d("Failed to get AD order online");
                    // fall back to the cached ad order
                    String adOrderJsonArray = SPUtils.getParam("adOrderJsonArray", null);
                    // Unlike the branch above, a null is passed on here; parsing it throws inside
                    // sortAd, whose catch leaves the lists as they are.
                    sortAd(adOrderJsonArray);
                }
            });
        }
    }

    private void sortAd(String adOrder) {
        try {
            // Expected shape: an array of objects, each with an adType string and an ads array of
            // plugin names, best first.
            JSONArray jsonArray = new JSONArray(adOrder);
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // A missing adType or ads key throws and aborts the pass: priorities already set
                // for earlier entries stay on their plugins, but no list is sorted and nothing is
                // cached.
                String adType = jsonObject.getString("adType");
                JSONArray ads = jsonObject.getJSONArray("ads");
                int adLength = ads.length();
                for (int j = 0; j < adLength; j++) {
                    // The position j in the ads array becomes the plugin's priority, so the first
                    // name gets 0 and sorts first.
                    String adName = ads.getString(j);
                    List<IAdPlugin> adPlugins;
                    switch (adType) {
                        case AdKey.TYPE_SPLASH:
                            adPlugins = mAdSplashPlugins;
                            break;
                        case AdKey.TYPE_INTERSTITIAL:
                            adPlugins = mAdInterstitialPlugins;
                            break;
                        case AdKey.TYPE_REWARD:
                            adPlugins = mAdRewardPlugins;
                            break;
                        case AdKey.TYPE_FULLSCREEN:
                            adPlugins = mAdFullScreenPlugins;
                            break;
                        default:
                            // An unrecognised adType gives null here; it is logged once per name
                            // in its ads array and otherwise skipped.
                            adPlugins = null;
                    }
                    if (adPlugins != null) {
                        for (IAdPlugin p : adPlugins) {
                            // Names must match exactly. A plugin not listed keeps its earlier
                            // priority, and a name listed twice ends with its later position, e.g.
                            // [csj, bqt, csj] leaves csj at 2, after bqt.
                            if (TextUtils.equals(adName, p.getName())) {
                                p.setPriority(j);
                            }
                        }
                    } else {
                        LogUtils.i("AD sorting error: the key names of adTypes unknown");
                    }
                }
            }
            Comparator<IAdPlugin> comparator = new Comparator<IAdPlugin>() {
                @Override
                public int compare(IAdPlugin o1, IAdPlugin o2) {
                    // Ascending priority: csj at 0 sorts before bqt at 1.
                    return o1.getPriority() - o2.getPriority();
                }
            };
            // Collections.sort is stable, so plugins with equal priority keep their current
            // relative order. Each current index follows its plugin, so an order that arrives
            // after a load still shows the plugin that loaded.
            mSplashCurrentIndex = sort(mAdSplashPlugins, mSplashCurrentIndex, comparator);
            mInterstitialCurrentIndex = sort(mAdInterstitialPlugins, mInterstitialCurrentIndex, comparator);
            mRewardCurrentIndex = sort(mAdRewardPlugins, mRewardCurrentIndex, comparator);
            mFullScreenCurrentIndex = sort(mAdFullScreenPlugins, mFullScreenCurrentIndex, comparator);

            // Reached only if every entry parsed, so the cache never holds an order that failed
            // here.
            SPUtils.setParam("adOrderJsonArray", adOrder);
        } catch (Exception e) {
            LogUtils.w("AD sorting error: " + e.getMessage());
            e.printStackTrace();
        }
        // These logs run even after an error and show the order the lists actually have.
        log("AD-Splash sort: ", mAdSplashPlugins);
        log("AD-Interstitial sort: ", mAdInterstitialPlugins);
        log("AD-Reward sort: ", mAdRewardPlugins);
        log("AD-FullScreen sort: ", mAdFullScreenPlugins);
    }

    /**
     * Sorts the list and returns the new index of the plugin that was at index, or 0 for none.
     */
    private static int sort(List<IAdPlugin> adPlugins, int index, Comparator<IAdPlugin> comparator) {
        // An index past the end yields null, which indexOf cannot find, so the result falls back
        // to 0 through Math.max.
        IAdPlugin current = index < adPlugins.size() ? adPlugins.get(index) : null;
        Collections.sort(adPlugins, comparator);
        // Example: [a, b, c] with index 1 and priorities a=2, b=0, c=1 sorts to [b, c, a]; b is
        // now at 0, so 0 is returned.
        return Math.max(0, adPlugins.indexOf(current));
    }

    private void log(String adStr, List<IAdPlugin> adPlugins) {
        StringBuilder sb = new StringBuilder();
        sb.append(adStr);
        for (IAdPlugin p : adPlugins) {
            sb.append(p.getName()).append(" => ");
        }
        LogUtils.i(sb.toString());
    }

    /**
     * Load the AD by the AD type,the ads will load in sort order of ad order
     *
     * @param cb     Resume callback result
     * @param adType AD type
     */
    public void load(final PiCallback<Object> cb, String adType) {
        // Any exception, such as the one a null adType raises in the string switch, is reported to
        // cb with code 2 and logged.
        try {
            LogUtils.d("load cb == " + cb);
            LogUtils.d("adtype == ", adType);
            switch (adType) {
                case AdKey.TYPE_SPLASH:
                    // Each load starts again from the highest-priority plugin instead of where the
                    // previous load stopped.
                    mSplashCurrentIndex = 0;
                    break;
                case AdKey.TYPE_INTERSTITIAL:
                    mInterstitialCurrentIndex = 0;
                    break;
                case AdKey.TYPE_REWARD:
                    mRewardCurrentIndex = 0;
                    break;
                case AdKey.TYPE_FULLSCREEN:
                    mFullScreenCurrentIndex = 0;
                    break;
                // An unknown type resets nothing; loopLoad then answers with AD plugin is null.
                default:
            }
            // Returns once the first plugin's load has started; the final result reaches cb later
            // from loopLoad's callback.
            loopLoad(cb, adType);
        } catch (Exception e) {
            cb.on(new PiResult<>(2, e.getMessage()));
            String msg = adType + " AD load err: " + e.getMessage();
            LogUtils.e(msg);
            PiLog.piError(msg);
            e.printStackTrace();
        }
    }

    /**
     * Show the AD
     *
     * @param cb     Resume callback
     * @param adType AD type, see also AdKey.TYPE_INTERSTITIAL|TYPE_SPLASH|TYPE_REWARD|...
     */
    public void show(PiCallback<Object> cb, String adType) {
        try {
            // Uses the plugin the last load left at the current index; with no load yet that is
            // index 0.
            IAdPlugin adPlugin = getIAdPlugin(adType);
            if (adPlugin != null) {
                adPlugin.show(cb);
            } else if (cb != null) {
                // Code 2 marks failure throughout this class; loopLoad treats code 0 or a null
                // result as success.
                cb.on(new PiResult<>(2, "No AD plugin"));
            }
        } catch (Exception e) {
            // On an exception show only logs; cb is not called.
            String msg = adType + " AD show err, get plugin err: " + e.getMessage();
            LogUtils.e(msg);
            PiLog.piError(msg);
            e.printStackTrace();
        }
    }

    /**
     * Destroy the current AD of the type.
     *
     * @param adType AD type, see also AdKey.TYPE_INTERSTITIAL|TYPE_SPLASH|TYPE_REWARD|...
     */
    public void destroy(String adType) {
        try {
            // Acts on the same current plugin as show; nothing happens when no plugin is at the
            // index.
            IAdPlugin adPlugin = getIAdPlugin(adType);
            if (adPlugin != null) {
                adPlugin.destroy();
            }
        } catch (Exception e) {
            String msg = adType + " AD destroy err: " + e.getMessage();
            LogUtils.e(msg);
            PiLog.piError(msg);
            e.printStackTrace();
        }
    }

    public void onClose(PiCallback<String> cb, String adType) {
        try {
            IAdPlugin adPlugin = getIAdPlugin(adType);
            if (adPlugin != null) {
                adPlugin.onClose(cb);
            } else if (cb != null) {
                // As in show, a missing plugin is reported through cb with code 2.
                cb.on(new PiResult<>(2, "No AD plugin", "No AD plugin"));
            }
        } catch (Exception e) {
            String msg = adType + " AD onClose listener err: " + e.getMessage();
            LogUtils.e(msg);
            PiLog.piError(msg);
            e.printStackTrace();
        }
    }

    public void offClose(String adType) {
        try {
            IAdPlugin adPlugin = getIAdPlugin(adType);
            if (adPlugin != null) {
                // offClose has no callback, so a missing plugin shows only as the warning from
                // getIAdPlugin.
                adPlugin.offClose();
            }
        } catch (Exception e) {
            String msg = adType + " AD offClose listener err: " + e.getMessage();
            LogUtils.e(msg);
            PiLog.piError(msg);
            e.printStackTrace();
        }
    }

    /**
     * Returns the plugin at the type's current index, or null when the index is past the end or
     * the type is unknown. The index is never negative: it starts at 0, load sets 0, loopLoad only
     * adds one and sort returns at least 0. A null adType throws from the switch, and each caller
     * catches it.
     */
    private IAdPlugin getIAdPlugin(String adType) {
        switch (adType) {
            case AdKey.TYPE_SPLASH:
                if (mAdSplashPlugins.size() > mSplashCurrentIndex) {
                    return mAdSplashPlugins.get(mSplashCurrentIndex);
                }
                break;
            case AdKey.TYPE_INTERSTITIAL:
                if (mAdInterstitialPlugins.size() > mInterstitialCurrentIndex) {
                    return mAdInterstitialPlugins.get(mInterstitialCurrentIndex);
                }
                break;
            case AdKey.TYPE_REWARD:
                if (mAdRewardPlugins.size() > mRewardCurrentIndex) {
                    return mAdRewardPlugins.get(mRewardCurrentIndex);
                }
                break;
            case AdKey.TYPE_FULLSCREEN:
                if (mAdFullScreenPlugins.size() > mFullScreenCurrentIndex) {
                    return mAdFullScreenPlugins.get(mFullScreenCurrentIndex);
                }
                break;
            default:
        }
        // Also reached for an unknown type, which logs this same out-of-bounds message.
        LogUtils.w(adType + " get AD plugin err: IndexOutOfBounds.");
        return null;
    }

    /**
     * Get ad plugin by ad type, and will loop next platform if failed
     *
     * @param cb     callback
     * @param adType ad type
     */
    private void loopLoad(final PiCallback<Object> cb, final String adType) {
        LogUtils.d("cb==" + cb + "adtype== " + adType + " TYPE_SPLASH=" + AdKey.TYPE_SPLASH);
        // The list and index are read fresh on every call, so each retry sees any reorder sortAd
        // made in between.
        List<IAdPlugin> adPlugins;
        int adIndex;
        switch (adType) {
            case AdKey.TYPE_SPLASH:
                LogUtils.d("TYPE_SPLASH=", adType);
                adPlugins = mAdSplashPlugins;
                adIndex = mSplashCurrentIndex;
                break;
            case AdKey.TYPE_INTERSTITIAL:
                LogUtils.d("TYPE_INTERSTITIAL=", adType);
                adPlugins = mAdInterstitialPlugins;
                adIndex = mInterstitialCurrentIndex;
                break;
            case AdKey.TYPE_REWARD:
                LogUtils.d("TYPE_REWARD=", adType);
                LogUtils.d("adPlugins==", mAdRewardPlugins);
                adPlugins = mAdRewardPlugins;
                adIndex = mRewardCurrentIndex;
                break;
            case AdKey.TYPE_FULLSCREEN:
                LogUtils.d("TYPE_FULLSCREEN=", adType);
                adPlugins = mAdFullScreenPlugins;
                adIndex = mFullScreenCurrentIndex;
                break;
            default:
                adPlugins = null;
                // Unknown types fall through to the AD plugin is null result below.
                adIndex = 0;
        }
        if (adPlugins != null && adPlugins.size() > 0) {
            LogUtils.d("adPlugins = ", adPlugins);
            final int pluginCount = adPlugins.size();
            // An index at or past the end is reported as an error instead of being read.
            if (adIndex < pluginCount) {
                final IAdPlugin adPlugin = adPlugins.get(adIndex);
                // Fixed when this load starts, so a failure from the last plugin is passed to cb
                // instead of retrying.
                final boolean isLastPlugin = adIndex == pluginCount - 1;
                adPlugin.load(new PiCallback<Object>() {
                    @Override
                    public void on(PiResult<Object> result) {
                        // Example with [csj, bqt, pangle]: csj fails with code 2, so the index
                        // becomes 1 and bqt loads; if bqt succeeds, cb gets its result and show
                        // will use bqt. If all three fail, pangle's failure reaches cb.
                        LogUtils.d(adPlugin.getName() + " ==> " + adType + " ==> load(): "
                                + (result == null || result.code == 0 ? "Success" : "Failed:" + result.msg));
                        // if ad plugin load failed, loop next plugin load, and not last index
                        if (result != null && result.code != 0 && !isLastPlugin) {
                            // increment ad plugin index, select the next one
                            switch (adType) {
                                case AdKey.TYPE_SPLASH:
                                    // The shared field is incremented, not adIndex + 1, so if
                                    // sortAd moved the failing plugin meanwhile, the retry
                                    // continues after its new position.
                                    mSplashCurrentIndex++;
                                    break;
                                case AdKey.TYPE_INTERSTITIAL:
                                    mInterstitialCurrentIndex++;
                                    break;
                                case AdKey.TYPE_REWARD:
                                    mRewardCurrentIndex++;
                                    break;
                                case AdKey.TYPE_FULLSCREEN:
                                    mFullScreenCurrentIndex++;
                                    break;
                                default:
                            }
                            // Retries from inside the plugin's callback; each failed plugin adds
                            // one more loopLoad call.
                            loopLoad(cb, adType);
                        } else {
                            //cb on load result
                            if (cb != null) {
                                // The result is forwarded unchanged, including a null result,
                                // which counts as success.
                                cb.on(result);
                            }
                        }
                    }
                });
            } else if (cb != null) {
                // Errors for an out-of-range index or an empty list are only sent when cb is
                // non-null.
                cb.on(new PiResult<>(2, "AD IndexOutOfBounds Err."));
            }
        } else if (cb != null) {
            cb.on(new PiResult<>(2, "AD plugin is null."));
        }

    }

    /**
     * Failures while filling the lists are caught, so the constructor still goes on to initAdOrder
     * with whatever plugins were added.
     */
    private void init() {
        try {
            autoAddPlugins();
        } catch (Exception e) {
            String msg = "AdManager init failed: " + e.getMessage();
            LogUtils.e(msg);
            PiLog.piError(msg);
            e.printStackTrace();
        }
    }

    // = = = = = = = = = = = = = = =
    // = = = 自动加载模块 = = = = = =
    // = = = = = = = = = = = = = = =

    private void autoAddPlugins() {
        //加载广告插件
        PluginUtils.addSplashPlugins(mAdSplashPlugins, mApiContext.getActivity());
        // Only the splash call above receives the activity from mApiContext; these three take just
        // their list.
        PluginUtils.addInterstitialPlugins(mAdInterstitialPlugins);
        PluginUtils.addRewardPlugins(mAdRewardPlugins);
        PluginUtils.addFullScreenPlugins(mAdFullScreenPlugins);
    }

}
