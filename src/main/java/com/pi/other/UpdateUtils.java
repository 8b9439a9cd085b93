/*
 * Chooses, unpacks and loads the native engine library at startup, then hands both configurations
 * to native code on a background thread, and serves the native side with asset reads, download
 * progress, activity launches and a shared GameBean. startAppCenterSo must run first: it stores
 * the launching activity in sActivity, which the progress, launch and kill helpers read later, and
 * it sets sInDataSo once a library is loaded. A configuration is a JSON array whose first object
 * holds "apk", "sys" and "so" sections, and the external data/cfg copy is rewritten whenever a
 * version is picked. Versions are compared by compareOnlyVersion, where a negative result means
 * the first argument is newer. Before each System.load, the library's directory is added to the
 * class loader's native search lists through reflection.
 */
package com.pi.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.DnsResolver;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;

import com.pi.util.AppUtil;
import com.pi.util.AssetsUtils;
import com.pi.util.DialogUtils;
import com.pi.util.FileIOUtils;
import com.pi.util.FileUtils;
import com.pi.util.LogUtils;
import com.pi.util.PathUtils;
import com.pi.util.R;
import com.pi.util.ToastUtils;

import dalvik.system.DexFile;
import dalvik.system.PathClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateUtils {

    static {
        // initBreakpadNative is declared in this class, so this library must load before
        // initBreakpad is called; if loading fails, class initialization throws and the whole
        // class becomes unusable.
        System.loadLibrary("breakpad-core");
    }

    /**
     * Set by startAppCenterSo. setDownloadProgress, startWebViewActivity, startNativeActivity and
     * killSplashActivity call get() on it without a null check, so they need that call first and
     * an activity that has not been collected.
     */
    public static WeakReference<Activity> sActivity;
    /**
     * Captured once when the class initializes, so it is the application object from AppUtil and
     * not an activity; it is used for asset existence checks and for the boot page copy in
     * cfg_html.
     */
    private static Context context = AppUtil.getApp();
    /**
     * Created on the first start code (-1) of setDownloadProgress and set back to null on the end
     * code (-2), so a later start builds a fresh dialog.
     */
    private static AlertDialog sDownloadDialog;
    /**
     * Stays null until setNetCfg is called; in that case string concatenation writes the literal
     * null into window.__netCfg of the generated pages.
     */
    private static String netCfg;
    /**
     * 旧版本的so路径: {外部沙盒}/data/so
     */
    private static final File OUT_DATA_SO_DIR = new File(PathUtils.getExternalAppDataPath(), "data/so");

    /**
     * Asset folder holding one library file per version name, e.g. bin/1.2.3; an entry is
     * extracted to the internal data/bin/<version>/libapp_start.so.
     */
    private static final String ASSETS_BIN_DIR = "bin";

    /**
     * 新so路径：{内部沙盒}/files/data/bin
     */
    private static final String DATA_SO_DIR = "data/bin";
    private static final String OUT_SO_DIR = "data/so";

    // 完整的版本 号作为 So 的目录
    private static final String VERSION_PATTERN = "^[0-9]+[^0-9][0-9]+[^0-9][0-9]+$";
    private static final String SO_NAME_PATTERN = "^lib[0-9]+[^0-9][0-9]+[^0-9][0-9]+\\.so$";

    /**
     * A single shared instance: the setters below and startWebViewActivity fill it, and
     * getGameBean hands out this same object, so its contents last for the life of the process.
     */
    private static final GameBean sGameBean = new GameBean();

    /**
     * Sorts newest first. compareOnlyVersion returns a positive value when the second name is
     * newer, so Arrays.sort puts the highest version at index 0 and places names that are not
     * three-part versions after all valid ones.
     */
    private static Comparator<String> sComparatorOnlyVersion = new Comparator<String>() {
        @Override
        public int compare(String s1, String s2) {
            return compareOnlyVersion(s1, s2);
        }
    };
    /**
     * Path of the engine library loaded in this process, or null. startAppCenterSo skips loading
     * while it is set, and the name of its parent directory is the version string passed to native
     * start.
     */
    private static File sInDataSo = null;

    // 初始化breakpad，dumpDir 初始化dump文件存储位置
    public static void initBreakpad(String dumpDir) {
        // startAppCenterSo creates the directory passed here beforehand, one directory per
        // application init time.
        UpdateUtils.initBreakpadNative(dumpDir);
    }

    public static void startAppCenterSo(final Activity startActivity) {
        LogUtils.d("load so start11");
        // A missing use_dump_file setting counts as true, so crash dumps are on by default; any
        // value other than the exact string true turns them off.
        String start_config = AppUtil.getConfig("use_dump_file");

        if (null == start_config) start_config = "true";

        if (start_config.equals("true")) {

            // dump 目录以应用初始化时间命名
            String initTimeDir = String.valueOf(AppUtil.getInitTime());
            // Dumps go to crashDump/<initTime> under the external app data path, e.g.
            // crashDump/12345, so each app start gets its own folder.
            File customDumpDir = new File(PathUtils.getExternalAppDataPath() + "/crashDump", initTimeDir);
            if (!customDumpDir.exists()) {
                customDumpDir.mkdirs();
            }
            initBreakpad(customDumpDir.getAbsolutePath());
        }
        // Stored before any library load or native start, so later callbacks such as
        // setDownloadProgress can reach the launching activity.
        sActivity = new WeakReference<Activity>(startActivity);

        // usePiApp needs API 24 or higher and a run config value that differs from the fixed
        // string compared here; its negation is passed to native start as useBrodcast.
        boolean usePiApp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !TextUtils.equals(AppUtil.getConfigByRunConfigTxt("key720517"), "730504");
        LogUtils.d("usePiApp ==", usePiApp);
        PiLog.piInfo("[usePiApp = " + usePiApp + "]");
        // Either read may return null. The assets copy is null when the cfg asset is missing or
        // cannot be parsed, and the data copy is null when data/cfg does not exist yet.
        JSONObject assetsCfg = readAssetsCfg();
        JSONObject dataCfg = readDataCfg();

        // The default 0.0.0 acts as "no version". A missing data config therefore compares older
        // than any real assets version, e.g. 1.0.0 against 0.0.0 gives -1, and the assets config
        // wins.
        String assetsCfgVer = "0.0.0";
        String dataCfgVer = "0.0.0";
        try {
            assetsCfgVer = assetsCfg.getJSONObject("apk").getString("version");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (dataCfg != null) {
            try {
                dataCfgVer = dataCfg.getJSONObject("apk").getString("version");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        LogUtils.d("assets cfg ver: " + assetsCfgVer + "; data cfg ver: " + dataCfgVer);

        // When the apk versions are equal, the sys entry of the data config is checked. If the sys
        // file it names exists neither under assets sys/ nor under external data/sys/, the data
        // config is pointed back to the assets sys version and rewritten.
        if (compareOnlyVersion(assetsCfgVer, dataCfgVer) == 0) {
            try {
                JSONObject assetsSys = assetsCfg.getJSONObject("sys");
                JSONObject dataSys = dataCfg.getJSONObject("sys");
                assetsSys.getString("last_ok");
                Boolean existsAssetsSys = false;
                Boolean existsDataSys = false;
                // getString returns the text null for a JSON null last_ok, so in that case the
                // plain version field names the file to look for.
                if (!dataSys.getString("last_ok").equals("null")) {
                    existsAssetsSys = isFileExists(context, "sys/" + dataSys.getString("last_ok"));
                    existsDataSys = FileUtils.isFileExists(new File(PathUtils.getExternalAppDataPath(), "data/sys/" + dataSys.getString("last_ok")));
                } else {
                    existsAssetsSys = isFileExists(context, "sys" + "/" + dataSys.getString("version"));
                    existsDataSys = FileUtils.isFileExists(new File(PathUtils.getExternalAppDataPath(), "data/sys/" + dataSys.getString("version")));
                }
                if (!existsAssetsSys && !existsDataSys) {
                    LogUtils.d("write sys to dataCfg");
                    dataSys.put("last_ok", assetsSys.getString("version"));
                    dataSys.put("version", assetsSys.getString("version"));
                    // The file is written back wrapped in [ ], the one-element array shape that
                    // readDataCfg parses.
                    FileIOUtils.writeFileFromString(new File(PathUtils.getExternalAppDataPath(), "data/cfg"), "[" + dataCfg.toString() + "]");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        boolean isAssets = true;
        // If the data config has the same version or a newer one, the two are swapped: assetsCfg
        // now holds the config to run and dataCfg holds the other. Only a strictly newer assets
        // config keeps isAssets true; e.g. assets 1.2.0 against data 1.2.0 gives 0, so the data
        // copy runs.
        if (compareOnlyVersion(assetsCfgVer, dataCfgVer) >= 0) {
            isAssets = false;
            JSONObject t = assetsCfg;
            assetsCfg = dataCfg;
            dataCfg = t;
        }
        LogUtils.d("run cfg is in assets: " + isAssets);

        // 加载引擎的so文件
        if (sInDataSo == null) {
            // Reached only while no library is loaded in this process; a second startAppCenterSo
            // in the same process reuses the loaded library and goes straight to native start.
            PiLog.piInfo("[\"{\\\"step\\\":1040,\\\"stepname\\\":\\\"android-startLoadSo\\\"}\"]");
            // loadV8So may rewrite run_version in the external data/cfg as a side effect. It
            // leaves sInDataSo null when nothing could be loaded, e.g. on a 32-bit device.
            loadV8So(startActivity, assetsCfg);//这里进行so加载
        }

        // Final copies for the anonymous thread below; oldCfg may be null, and it is then passed
        // to native code as an empty string.
        final JSONObject oldCfg = dataCfg;
        final JSONObject runCfg = assetsCfg;
        final boolean finalIsAssets = isAssets;
        final boolean finalUsePiApp = usePiApp;
        // Native start runs off the calling thread, so startAppCenterSo returns right after the
        // library load step.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PiLog.piInitLog(true, "info", "logUrl");
                // soDirName is empty when no library was loaded; otherwise it is the version
                // directory name, e.g. 1.2.3 for data/bin/1.2.3/libapp_start.so.
                String soDirName = UpdateUtils.sInDataSo == null ? "" : UpdateUtils.sInDataSo.getParentFile().getName();

                String outdata = OUT_DATA_SO_DIR.getAbsolutePath();
                LogUtils.d("so load path(real: InData):" + (UpdateUtils.sInDataSo == null ? "" : UpdateUtils.sInDataSo.getAbsolutePath()));
                LogUtils.d("so load path(virtual: OutData):" + outdata);
                String oldCfg_ = "";
                if (oldCfg != null) {
                    oldCfg_ = oldCfg.toString();
                }

                LogUtils.d("runCfgLength:", runCfg.toString().length());

                LogUtils.d("oldCfgLength:", oldCfg_.length());
                LogUtils.d("finalIsAssets:", finalIsAssets);

                // The argument order has to match the six-argument native signature: the run
                // config, then the other config, then whether the run config came from assets.
                UpdateUtils.start(soDirName, outdata, !finalUsePiApp, runCfg.toString(), oldCfg_, finalIsAssets);
            }
        }).start();

    }

    /**
     * Opening the asset is the existence test. The stream is closed at once, and any IOException,
     * including a missing file, yields false.
     */
    private static boolean isFileExists(Context context, String filePath) {
        try {
            InputStream is = context.getAssets().open(filePath);
            is.close();
            return true;
        } catch (IOException e) {
            LogUtils.d("file not exist" + filePath);
            e.printStackTrace();
            return false;
        }
    }

    public static JSONObject readAssetsCfg() {
        String result = "";
        // The whole asset is read in one call, into a buffer sized by available(). If opening
        // fails, result stays empty and the JSON parse below returns null.
        try (InputStream is = AppUtil.getApp().getAssets().open("cfg")) {
            int lenght = is.available();
            byte[] buffer = new byte[lenght];
            is.read(buffer);
            result = new String(buffer, "utf8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Only the first object of the top-level JSON array is used; anything else, such as an
            // empty string or a top-level object, makes this return null.
            JSONArray jsonArray = new JSONArray(result);
            return jsonArray.getJSONObject(0);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONObject readDataCfg() {
        // 本地cfg方案
        String result = "";
        // Reads the external data/cfg copy, which setSoVersion, getSoVersion and startAppCenterSo
        // write back. A missing file returns null here with no fallback to assets.
        File dataCfgFile = new File(PathUtils.getExternalAppDataPath(), "data/cfg");
        if (FileUtils.isFileExists(dataCfgFile)) {
            result = FileIOUtils.readFile2String(dataCfgFile);
        } else {

            return null;
        }
        try {
            JSONArray jsonArray = new JSONArray(result);
            return jsonArray.getJSONObject(0);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Records the version that was actually loaded under so.run_version and rewrites data/cfg with
     * the whole config, even when cfg was read from assets, so afterwards a data copy exists. A
     * config with no so object is left as it is.
     */
    private static void setSoVersion(JSONObject cfg, String version) {
        try {
            JSONObject so = cfg.getJSONObject("so");
            so.put("run_version", version);
            FileIOUtils.writeFileFromString(new File(PathUtils.getExternalAppDataPath(), "data/cfg"), "[" + cfg.toString() + "]");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Picks the library version in priority order: try_version, then last_ok, then version, taking
     * each only if it is not null. The config is persisted to data/cfg in every branch.
     */
    private static String getSoVersion(JSONObject cfg) {
        String version = null;
        try {
            JSONObject so = cfg.getJSONObject("so");
            if (!so.isNull("try_version")) {
                version = so.getString("try_version");
                LogUtils.d("so use try_version: ", version);
                // Putting null removes try_version, so a trial version is used for a single launch
                // and the next call falls through to last_ok. E.g. try_version 1.3.0 with last_ok
                // 1.2.9 returns 1.3.0 now and 1.2.9 next time; run_version is set later by
                // setSoVersion after the load.
                so.put("try_version", null);
                cfg.put("so", so);
                LogUtils.d("runconfig==", cfg);
                FileIOUtils.writeFileFromString(new File(PathUtils.getExternalAppDataPath(), "data/cfg"), "[" + cfg.toString() + "]");
            } else if (!so.isNull("last_ok")) {
                version = so.getString("last_ok");
                so.put("run_version", version);
                cfg.put("so", so);
                FileIOUtils.writeFileFromString(new File(PathUtils.getExternalAppDataPath(), "data/cfg"), "[" + cfg.toString() + "]");
                LogUtils.d("so use last_ok: ", version);
            } else {
                version = so.getString("version");
                so.put("run_version", version);
                cfg.put("so", so);
                FileIOUtils.writeFileFromString(new File(PathUtils.getExternalAppDataPath(), "data/cfg"), "[" + cfg.toString() + "]");
                LogUtils.d("so use version: ", version);
            }
        } catch (JSONException e) {
            LogUtils.d("get so version of cfg failed!! reason: " + e);
            e.printStackTrace();
        }
        // null comes back when the so section or the chosen field is missing; loadV8So then scans
        // for the highest available version instead.
        return version;
    }


    /**
     * 加载引擎的so文件
     */
    public static void loadV8So(Context activity, JSONObject runCfg) {
        // A library is loaded here only in a 64-bit process. On 32-bit nothing is loaded,
        // sInDataSo stays null, and native start receives an empty directory name.
        if (AppUtil.is64Bit()) {
            LogUtils.d("Current system: 64 bit.");
            // so 版本
            String soVersion = getSoVersion(runCfg);
            // 取内部沙盒路径
            File soBinDir = new File(PathUtils.getInternalAppDataPath(), DATA_SO_DIR);//file(内部沙盒/data/bin )
            // A configured version must be found under that exact name. The sources are tried in
            // this order: the internal data/bin/<version>, then the external data/so/<version>
            // file, then the bin/<version> asset.
            if (soVersion != null && soVersion.length() != 0) {
                LogUtils.d("use set version so!! version: ", soVersion);
                LogUtils.d("222222==", FileUtils.isFile("file:///android_asset/" + ASSETS_BIN_DIR + "/" + soVersion));

                LogUtils.d("222222==", ASSETS_BIN_DIR + "/" + soVersion);

                // 检测内部沙盒
                if (FileUtils.isFileExists(soBinDir + "/" + soVersion)) {
                    // This branch checks that the version directory exists; the file it loads is
                    // the fixed libapp_start.so inside that directory.
                    File outFile = new File(new File(soBinDir, soVersion), "libapp_start.so");
                    // 把 so 所在目录加入 native 库搜索路径
                    initNativeDirectory(activity, outFile.getParent());
                    // initNativeDirectory runs first, so the library's own directory is already on
                    // the class loader's native search lists; a failing load throws
                    // UnsatisfiedLinkError, which is not caught here.
                    System.load(outFile.getAbsolutePath());
                    setSoVersion(runCfg, soVersion);
                    sInDataSo = outFile;
                    PiLog.piInfo("[\"{\\\"step\\\":1050,\\\"stepname\\\":\\\"android-So-loadSuccess\\\"}\"]");
                } else if (FileUtils.isFile(OUT_DATA_SO_DIR + "/" + soVersion)) {
                    // 外部沙盒存在则复制到内部
                    File outFile = new File(new File(soBinDir, soVersion), "libapp_start.so");
                    boolean copy = false;
                    try {
                        // The external copy is a single file named by its version; it is copied
                        // into the version directory under the fixed name libapp_start.so.
                        copy = FileUtils.copy(new File(OUT_DATA_SO_DIR, soVersion), outFile);
                    } catch (Exception e) {
                        LogUtils.e("assets so copy err: " + e.getMessage());
                        e.printStackTrace();
                    }
                    // 从外部沙盒复制到内部沙盒
                    if (copy) {
                        initNativeDirectory(activity, outFile.getParent());
                        System.load(outFile.getAbsolutePath());
                        setSoVersion(runCfg, soVersion);
                        sInDataSo = outFile;
                        PiLog.piInfo("[\"{\\\"step\\\":1050,\\\"stepname\\\":\\\"android-So-loadSuccess\\\"}\"]");
                    } else {
                        // A failed copy only shows a toast: sInDataSo stays null, and native start
                        // still runs with an empty directory name.
                        ToastUtils.showShort(activity.getString(R.string.s32_so_copy_fail));
                    }
                } else {
                    File outFile = new File(new File(soBinDir, soVersion), "libapp_start.so");
                    InputStream is = null;
                    boolean success = false;
                    try {
                        is = activity.getAssets().open(ASSETS_BIN_DIR + "/" + soVersion);
                        // The asset is streamed into the internal file. An open failure, e.g. no
                        // bin/<version> asset, leaves success false.
                        success = FileIOUtils.writeFileFromIS(outFile, is);
                    } catch (Exception e) {
                        LogUtils.e("assets so copy err: " + e.getMessage());
                        LogUtils.e("找不到提供对应版本号的so!");
                        e.printStackTrace();
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // 从 assets 复制 so 到内部沙盒
                    if (success) {
                        initNativeDirectory(activity, outFile.getParent());
                        System.load(outFile.getAbsolutePath());
                        setSoVersion(runCfg, soVersion);
                        sInDataSo = outFile;
                        PiLog.piInfo("[\"{\\\"step\\\":1050,\\\"stepname\\\":\\\"android-So-loadSuccess\\\"}\"]");
                    } else {
                        ToastUtils.showShort(activity.getString(R.string.s32_so_copy_fail));
                        LogUtils.e("找不到提供对应版本号的so!");
                    }
                }
            } else {
                // With no configured version, the newest copy found among assets, external storage
                // and internal storage is chosen.
                LogUtils.d("use max version so!!");
                // 版本
                String assetsVersion = null;
                try {
                    String[] names = activity.getAssets().list(ASSETS_BIN_DIR);
                    if (names != null && names.length > 0) {
                        // After the newest-first sort, index 0 holds the highest asset version, or
                        // a name that is not a version when no valid name exists.
                        Arrays.sort(names, sComparatorOnlyVersion);
                        assetsVersion = names[0];
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String outDataVersion = null;
                // 外部沙盒对应文件夹存在
                if (FileUtils.isDir(OUT_DATA_SO_DIR)) {
                    // Files sort before directories and newer names sort first, so element 0 is
                    // taken as the newest external library file.
                    List<File> sonFiles = FileUtils.listFilesInDir(OUT_DATA_SO_DIR, new Comparator<File>() {
                        @Override
                        public int compare(File lf, File rf) {
                            if (FileUtils.isFile(lf) && FileUtils.isFile(rf)) {
                                return compareOnlyVersion(lf.getName(), rf.getName());
                            } else if (FileUtils.isFile(lf)) {
                                return -1;
                            } else if (FileUtils.isFile(rf)) {
                                return 1;
                            }
                            return 0;
                        }
                    });
                    if (sonFiles.size() > 0) {
                        outDataVersion = sonFiles.get(0).getName();

                    }
                }
                String inDataVersion = null;
                if (FileUtils.isDir(soBinDir)) {
                    // Mirrors the external scan, but internal versions are directories such as
                    // data/bin/1.2.3, so directories sort first here.
                    List<File> sonFiles = FileUtils.listFilesInDir(soBinDir, new Comparator<File>() {
                        @Override
                        public int compare(File lf, File rf) {
                            if (FileUtils.isDir(lf) && FileUtils.isDir(rf)) {
                                return compareOnlyVersion(lf.getName(), rf.getName());
                            } else if (FileUtils.isDir(lf)) {
                                return -1;
                            } else if (FileUtils.isDir(rf)) {
                                return 1;
                            }
                            return 0;
                        }
                    });
                    if (sonFiles.size() > 0) {
                        inDataVersion = sonFiles.get(0).getName();
                    }
                }
                LogUtils.i("The latest version of so in assets: " + assetsVersion, "The latest version of so in OutData: " + outDataVersion, "The latest version of so in InData: " + inDataVersion);
                // 比较三个是否需要更新，使用最新版本
                boolean copyStatus = true;
                // Assets must hold a valid version even when a newer external or internal copy
                // exists; otherwise only a toast is shown and nothing loads.
                if (assetsVersion == null || !Pattern.compile(VERSION_PATTERN).matcher(assetsVersion).matches()) {
                    ToastUtils.showShort(activity.getString(R.string.s31_missing_so));
                } else {
                    File outFile = null;
                    // assets 版本最新
                    if (compareOnlyVersion(assetsVersion, outDataVersion) < 0) {
                        if (compareOnlyVersion(assetsVersion, inDataVersion) < 0) {
                            LogUtils.d("Will copy assets so");
                            // Extraction writes over whatever data/bin/<assets
                            // version>/libapp_start.so held; copyStatus carries the result on to
                            // the load step.
                            outFile = new File(new File(soBinDir, assetsVersion), "libapp_start.so");
                            InputStream is = null;
                            boolean success = false;
                            try {
                                is = activity.getAssets().open(ASSETS_BIN_DIR + "/" + assetsVersion);
                                success = FileIOUtils.writeFileFromIS(outFile, is);
                            } catch (Exception e) {
                                LogUtils.e("assets so copy err: " + e.getMessage());
                                e.printStackTrace();
                            } finally {
                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            copyStatus = success;
                        } else {
                            // Internal storage is at least as new as assets, so the existing
                            // directory is reused, and its name becomes the version recorded by
                            // setSoVersion.
                            outFile = new File(new File(soBinDir, inDataVersion), "libapp_start.so");
                            assetsVersion = inDataVersion;
                        }
                    }
                    // 外部沙盒版本最新
                    else if (compareOnlyVersion(outDataVersion, inDataVersion) < 0) {
                        LogUtils.d("Will copy data so");
                        outFile = new File(new File(soBinDir, outDataVersion), "libapp_start.so");
                        copyStatus = FileUtils.copy(new File(OUT_DATA_SO_DIR, outDataVersion), outFile);
                        assetsVersion = outDataVersion;
                    }
                    // 内部沙盒版本最新
                    else {
                        // Internal storage is at least as new as both other sources; the branches
                        // above ensure inDataVersion is a valid version when this branch runs.
                        outFile = new File(new File(soBinDir, inDataVersion), "libapp_start.so");
                        assetsVersion = inDataVersion;
                    }
                    // so 更新完毕加载 so
                    if (copyStatus) {
                        initNativeDirectory(activity, outFile.getParent());
                        System.load(outFile.getAbsolutePath());
                        sInDataSo = outFile;
                        setSoVersion(runCfg, assetsVersion);
                        PiLog.piInfo("[\"{\\\"step\\\":1050,\\\"stepname\\\":\\\"android-So-loadSuccess\\\"}\"]");
                        LogUtils.i("So load success, path: " + outFile.getAbsolutePath());
                    } else {
                        ToastUtils.showShort(activity.getString(R.string.s32_so_copy_fail));
                    }
                }
            }
        } else {
            LogUtils.d("Current system: 32 bit.");
        }
    }


    /**
     * Maps each URL in the array to its host, keeping the order; a malformed string throws
     * URISyntaxException, and a string without a host yields null.
     */
    private static JSONArray array_get_dns(JSONArray array) throws JSONException, URISyntaxException {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            String s = array.getString(i);
            URI uri = new URI(s);
            jsonArray.put(uri.getHost());
        }
        return jsonArray;
    }

    /**
     * Throws URISyntaxException for malformed input and returns null when the string has no host
     * part, e.g. a bare path.
     */
    private static String getHost(String val) throws URISyntaxException {
        URI uri = new URI(val);
        return uri.getHost();
    }


    /**
     * Gathers every host that the sso config names and starts one asynchronous DnsResolver lookup
     * per host; DnsResolver exists from API 29.
     */
    public static void dnsResolver(JSONObject sso) {
        DnsResolver resolver = DnsResolver.getInstance();

        try {
            JSONArray jsonArray = new JSONArray();

            // All hosts are collected before any query is made, so a missing key or a malformed
            // URL anywhere aborts before any lookup is sent.
            JSONObject server = sso.getJSONObject("server");
            JSONObject platform_server = server.getJSONObject("platform_server");

            String app_url = sso.getString("app_url");

            LogUtils.d("DNS OF APP", getHost(app_url));
            jsonArray.put(getHost(app_url));

            for (Iterator iterator = platform_server.keys(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                JSONObject value = platform_server.getJSONObject(key);
                LogUtils.d("value::=", value.getString("host"), "---key---", key);
                // platform_server entries already hold a bare host, so unlike the URL lists these
                // are added without getHost.
                jsonArray.put(value.getString("host"));
            }


            JSONArray serverDomains = server.getJSONArray("domains");
            for (int i = 0; i < serverDomains.length(); i++) {
                String serverDomain = serverDomains.getString(i);
                jsonArray.put(getHost(serverDomain));
            }

            JSONArray serverResDomains = server.getJSONArray("resDomains");
            for (int i = 0; i < serverResDomains.length(); i++) {
                String serverResDomain = serverResDomains.getString(i);
                jsonArray.put(getHost(serverResDomain));
            }

            String biUrl = server.getString("biUrl");
            LogUtils.d("biUrl===", biUrl);
            jsonArray.put(getHost(biUrl));

            JSONArray remotes = server.getJSONArray("remotes");
            for (int i = 0; i < remotes.length(); i++) {

                String remote = remotes.getString(i);
                jsonArray.put(getHost(remote));
            }

            LogUtils.d("all dns ==", jsonArray);

            LogUtils.d("dnsdns----", jsonArray.length());

            for (int i = 0; i < jsonArray.length(); i++) {
                LogUtils.d("startTime==", System.currentTimeMillis());
                // A null network means the default network, FLAG_NO_RETRY asks for a single
                // attempt, and there is no cancellation signal. Callbacks run on the AsyncTask
                // pool, not on the UI thread, and only log the results.
                resolver.query(null, jsonArray.getString(i), DnsResolver.FLAG_NO_RETRY, AsyncTask.THREAD_POOL_EXECUTOR, null, new DnsResolver.Callback<List<InetAddress>>() {
                    @Override
                    public void onAnswer(List<InetAddress> answer, int rcode) {
                        LogUtils.d("endTime==", System.currentTimeMillis());
                        // 处理解析结果
                        for (InetAddress address : answer) {
                            LogUtils.d("DnsResolver", "Resolved address: " + address.getHostAddress());
                        }

                    }

                    @Override
                    public void onError(DnsResolver.DnsException error) {
                        // 处理解析错误
                        LogUtils.e("DnsResolver", "DNS resolution error: " + error.getMessage());
                    }
                });


            }


        } catch (Exception e) {
            LogUtils.e("network error==", e.toString());
            e.printStackTrace();
        }
    }

    public static GameBean getGameBean() {
        return sGameBean;
    }

    /**
     * Relaunches the app's launcher activity in a cleared task and kills the current process. The
     * fresh process starts with sInDataSo null, so startAppCenterSo picks and loads a library
     * again.
     */
    public static void updateV8So() {
        Context app = AppUtil.getApp();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        app.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Returns the byte count from available() for a file, -1 for a directory with entries, and -2
     * when the path neither opens nor lists anything, e.g. a missing or empty folder.
     */
    public static int getAssetsFileInfo(String filePath) {
        int ret = -2;
        AssetManager assets = AppUtil.getApp().getAssets();

        try (InputStream is = assets.open(filePath)) {
            ret = is.available();//文件返回大小
        } catch (IOException e) {
            //检测输入的filepath是否是dir
            try {
                String[] list = assets.list(filePath);
                if (list != null && list.length > 0) {//目录返回-1
                    ret = -1;
                }
            } catch (IOException e1) {
            }

        }
        return ret;
    }

    /**
     * Lists one level of an asset folder as SonFile entries, using the same type codes as
     * getAssetsFileInfo; a missing or empty folder gives an empty array, never null.
     */
    public static Object[] readAssetsDir(String fileDir) {
        Object[] ret = new Object[0];
        AssetManager assets = AppUtil.getApp().getAssets();
        try {
            String[] ls = assets.list(fileDir);
            if (ls != null && ls.length > 0) {
                ret = new Object[ls.length];
                // 遍历 Assets 目录
                for (int i = 0; i < ls.length; i++) {
                    SonFile sonFile = new SonFile();
                    sonFile.path = fileDir + "/" + ls[i];
                    try (InputStream is = assets.open(sonFile.path)) {
                        sonFile.type = is.available();
                    } catch (IOException e) {
                        try {
                            String[] list = assets.list(sonFile.path);
                            if (list != null && list.length > 0) {
                                sonFile.type = -1;
                            } else {
                                sonFile.type = -2;
                            }
                        } catch (IOException e1) {
                            sonFile.type = -2;
                        }
                    }
                    ret[i] = sonFile;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.e("readAssetsDir=", e);
        }
        return ret;
    }

    /**
     * Reads the whole asset through toByteArray. A failure returns an empty array rather than
     * null, so a missing file looks the same as an empty one.
     */
    public static byte[] readAssetsFile(String filePath) {
        byte[] ret = new byte[0];
        AssetManager assets = AppUtil.getApp().getAssets();
        try (InputStream is = assets.open(filePath)) {
            ret = toByteArray(is);
        } catch (IOException e) {
            LogUtils.e("readAssetsFile=", e);
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * tpl is not read; the given code replaces any earlier sysCode in the shared GameBean.
     */
    public static void setSysCode(String tpl, byte[] code) {
        sGameBean.sysCode = code;
    }

    /**
     * An entry is created on first use for a path and shared with setRes, so the two calls can
     * come in either order; an empty fullPath is stored as null.
     */
    public static void setPath(String tpl, String path, int pathType, String fullPath) {
        GameBean.ResBean resBean = sGameBean.resMap.get(path);
        if (resBean == null) {
            resBean = new GameBean.ResBean();
            sGameBean.resMap.put(path, resBean);
        }
        resBean.pathType = pathType;
        resBean.fullPath = TextUtils.isEmpty(fullPath) ? null : fullPath;
    }

    /**
     * Only res is replaced; the pathType and fullPath from an earlier setPath stay as they were.
     */
    public static void setRes(String tpl, String path, byte[] res) {
        GameBean.ResBean resBean = sGameBean.resMap.get(path);
        if (resBean == null) {
            resBean = new GameBean.ResBean();
            sGameBean.resMap.put(path, resBean);
        }
        resBean.res = res;
    }

    /**
     * Codes: -1 shows the download dialog, -2 dismisses it, and -3 shows the force update alert,
     * which exits the app on OK. Any other value, e.g. 40, sets the progress bar. All of this runs
     * on the UI thread of the activity held in sActivity.
     */
    public static void setDownloadProgress(int progress) {
        Activity activity = sActivity.get();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (progress) {
                    case -1:
                        // 开始
                        LogUtils.d("[download] app: start.");
                        // The dialog is built once and reused across repeated start codes until an
                        // end code clears it.
                        if (sDownloadDialog == null) {
                            sDownloadDialog = DialogUtils.createCustomDialog(null, R.layout.dialog_download, Gravity.CENTER);
                        }
                        sDownloadDialog.show();

                        break;
                    case -2:
                        // 结束
                        LogUtils.d("[download] app: end.");
                        if (sDownloadDialog != null) {
                            sDownloadDialog.dismiss();
                            sDownloadDialog = null;
                        }
                        break;
                    case -3:
                        // 强更完成
                        LogUtils.d("[download] app: force update end.");
                        alert(activity.getString(R.string.s33_force_update_finish));
                        break;
                    default:
                        // Progress that arrives before a start code, or after an end code, is
                        // dropped because no dialog exists then.
                        if (sDownloadDialog != null) {
                            ProgressBar ringProgressBar = sDownloadDialog.findViewById(R.id.pb_progress);
                            ringProgressBar.setProgress(progress);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Writes the external data/index.html with both configs as script globals, then copies
     * boot/index_old.html from assets into the same data folder; a null config is written as the
     * literal null.
     */
    public static void cfg_html() throws IOException {

        JSONObject assetsCfg = readAssetsCfg();
        JSONObject dataCfg = readDataCfg();
        String indexCfg = "<html>\n" +
                " <body>\n" +
                "<head>\n" +
                "    <title>GAME</title>\n" +
                "</head>\n" +
                "<script>" + "window.__assetsCfg = " + assetsCfg + "\n" +
                "window.__dataCfg =" + dataCfg + "\n" +
                "window.__netCfg =" + netCfg + "\n" +
                "console.log(\"============================= 全部结束\");\n" +
                "</script>\n" +
                "</body>\n" +
                "</html>";

        File file = new File(PathUtils.getExternalAppDataPath());//外部沙箱
        LogUtils.d("外部沙箱", PathUtils.getExternalAppDataPath());
        File dataDir = new File(file + "/data");//外部沙箱/data
        File indexFile = new File(dataDir + "/index.html");
        if (!indexFile.exists()) {
            indexFile.getParentFile().mkdirs();
            LogUtils.d("创建index", indexFile);
        }
        LogUtils.d("index目录", indexFile);
        // The mkdirs call above ensures the parent folder exists, so createNewFile does not throw
        // on the first run.
        indexFile.createNewFile();
        FileIOUtils.writeFileFromString(indexFile, indexCfg);
        FileUtils.copyFileFromAssets(context, "boot/index_old.html", dataDir.toString());

    }

    /**
     * Must be called before cfg_html or startWebViewActivity for the network config to appear in
     * their pages.
     */
    public static void setNetCfg(String netCfg) {
        UpdateUtils.netCfg = netCfg;
    }

    /**
     * Builds the game page, registers encoded file extensions, looks up the web view activity
     * class at run time, and replaces the splash activity with it on the UI thread.
     */
    public static void startWebViewActivity(String gameName) throws IOException {
        final Activity activity = sActivity.get();
        String updateCfg = UpdateUtils.updateCfg(gameName);
        String content = readSys(gameName);
        String assetsCfg = readAssetsCfg(gameName);
        String dataCfg = readDataCfg(gameName);
        // A non-empty updateCfg(gameName) result is used for window.__assetsCfg in place of
        // readAssetsCfg(gameName), and the readSys output goes in as raw script before the closing
        // log line.
        String indexCfg = "<html>\n" +
                " <body>\n" +
                "<head>\n" +
                "    <title>GAME</title>\n" +
                "</head>\n" +
                "<script>" + "window.__assetsCfg = " + ((updateCfg == null || updateCfg.equals("")) ? assetsCfg : updateCfg) + ";\n" +
                "window.__dataCfg =" + dataCfg + ";\n" +
                "window.__netCfg =" + netCfg + ";\n" +
                content + "\n" +
                "console.log(\"============================= 全部结束\");\n" +
                "</script>\n" +
                "</body>\n" +
                "</html>";
        File file = new File(PathUtils.getExternalAppDataPath());//外部沙箱
        LogUtils.d("外部沙箱", PathUtils.getExternalAppDataPath());
        File indexFile = new File(file + "/data/index.html");
        if (!indexFile.exists()) {
            indexFile.getParentFile().mkdirs();
            LogUtils.d("创建index", indexFile);
        }
        LogUtils.d("index目录", indexFile);
        indexFile.createNewFile();
        FileIOUtils.writeFileFromString(indexFile, indexCfg);
        String loadUrl = indexFile.toString();

        LogUtils.d("android check apk update: finish, continue.");

        if (!TextUtils.isEmpty(gameName)) {
            // 本地cfg方案
            String oldCfg = "";
            File dataCfgFile = new File(PathUtils.getExternalAppDataPath(), "data/cfg");
            if (FileUtils.isFileExists(dataCfgFile)) {
                oldCfg = FileIOUtils.readFile2String(dataCfgFile);
            } else {
                // Falls back to the assets cfg when there is no data copy, mirroring the
                // data-first order used in startAppCenterSo.
                oldCfg = AssetsUtils.getStringContent("cfg");
            }
            // cfg存在才使用
            if (!TextUtils.isEmpty(oldCfg)) {
                try {
                    JSONArray jsonArray = new JSONArray(oldCfg);
                    // key2727 holds a list of extensions, and each one gets a leading dot if it
                    // lacks one, e.g. png becomes .png. Calling this again appends the same
                    // entries a second time, because encodeType is a plain list.
                    jsonArray = jsonArray.getJSONObject(0).getJSONArray("key2727");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        String type = jsonArray.getString(i);
                        if (!type.startsWith(".")) type = "." + type;
                        sGameBean.addEncodeType(type);
                    }
                } catch (JSONException e) {
                    // 按理不应该进入此函数
                    LogUtils.e("The cfg format is error: " + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                LogUtils.e("The cfg (assets and data) is empty!");
            }
        }

        LogUtils.d("startWebViewActivity(): " + "Game name: " + gameName, " start url:");

        Class<?> webViewActivityClass;
        try {
            // The class comes from a static getWebViewActivityClass on SplashActivity, looked up
            // by name at run time. A missing class or method shows a toast and ends the launch.
            webViewActivityClass = (Class<?>) Class.forName("com.pi.webview_app.activity.SplashActivity").getMethod("getWebViewActivityClass").invoke(null);
            LogUtils.d("Target activity: " + webViewActivityClass);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showLong("Game Activity not found: WebViewActivity");
            LogUtils.e("Target activity: " + "Cant find activity of this game: " + e.getMessage());
            return;
        }

        final Intent startIntent = new Intent(activity, webViewActivityClass);
        if (!TextUtils.isEmpty(loadUrl)) {
            // An empty game name still launches, but with an agent string that lacks PI_APPCENTER,
            // and an error is logged.
            if (TextUtils.isEmpty(gameName)) {
                LogUtils.d(" PI_ANDROID PI_WEBVIEW ");
                startIntent.putExtra("webViewAgent", " PI_ANDROID PI_WEBVIEW ");
                LogUtils.e("The project now fully uses AppCenter, you shouldn't have come here!");
                PiLog.piError("The project now fully uses AppCenter, you shouldn't have come here!");
            } else {
                LogUtils.d(" PI_ANDROID PI_WEBVIEW PI_APPCENTER ");
                startIntent.putExtra("webViewAgent", " PI_ANDROID PI_WEBVIEW PI_APPCENTER ");
            }

            if (loadUrl.startsWith("http://") || loadUrl.startsWith("https://")) {
                startIntent.putExtra("loadUrl", loadUrl);
            } else {
                String _loadUrl = "file://" + loadUrl;
                LogUtils.d("落地路径", _loadUrl);
                startIntent.putExtra("loadUrl", _loadUrl);
            }

            // The splash activity finishes right after it starts the game activity, and
            // overridePendingTransition(0, 0) turns off the transition animation.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtils.d("Will start game activity.");
                    activity.startActivity(startIntent);
                    activity.overridePendingTransition(0, 0);
                    activity.finish();
                }
            });
        } else {
            ToastUtils.showLong("The startup target path is empty");
            LogUtils.e("The startup target path is empty.");
        }
    }

    /**
     * Unlike startWebViewActivity, this leaves the splash activity running; killSplashActivity
     * finishes it separately.
     */
    public static void startNativeActivity() {
        Activity activity = sActivity.get();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("startNativeActivity(): " + "Start PiAppActivity.");

                Class<?> nativeActivityClass;
                try {
                    nativeActivityClass = (Class<?>) Class.forName("com.pi.webview_app.activity.SplashActivity").getMethod("getNativeActivityClass").invoke(null);
                } catch (Exception e) {
                    ToastUtils.showLong("Game Activity not found: NativeActivity");
                    LogUtils.e("Cant find native activity of this game: " + e.getMessage());
                    e.printStackTrace();
                    return;
                }

                // The code is already on the UI thread, so this nested post only defers the start
                // to a later turn of the message loop.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent startIntent = new Intent(activity, nativeActivityClass);
                        activity.startActivity(startIntent);
                        activity.overridePendingTransition(0, 0);
                    }
                });
            }
        });
    }

    public static void killSplashActivity() {
        Activity activity = sActivity.get();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }

    /**
     * Uses AppUtil's current activity rather than sActivity, so it still works after the splash
     * activity has finished; pressing OK exits the whole app.
     */
    public static void alert(final String text) {
        final Activity activity = AppUtil.getCurrentActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.createAlertDialog1(activity.getString(R.string.s05_tips), text, new DialogUtils.DialogClickListener() {
                    @Override
                    public void onClick(View v, boolean isOk) {
                        if (isOk) {
                            AppUtil.exitApp();
                        }
                    }
                });
            }
        });
    }


    /**
     * Copies in 4096-byte chunks until read returns -1, so the result does not depend on what
     * available() reports.
     */
    private static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    /**
     * Both strings must match VERSION_PATTERN: three runs of digits split by single non-digits,
     * e.g. 1.2.3 or 1_2_3. The result is s2's first differing part minus s1's, e.g. 10.0.0 against
     * 9.9.9 gives -1, so a negative result means s1 is newer. A valid version beats a null or
     * invalid one, and two invalid ones compare equal.
     */
    public static int compareOnlyVersion(String s1, String s2) {
        Pattern pattern = Pattern.compile(VERSION_PATTERN);
        boolean matches1 = false, matches2 = false;
        if (s1 != null && pattern.matcher(s1).matches()) {
            matches1 = true;
        }
        if (s2 != null && pattern.matcher(s2).matches()) {
            matches2 = true;
        }
        if (matches1 && matches2) {
            String[] split1 = s1.split("[^0-9]");
            String[] split2 = s2.split("[^0-9]");
            for (int i = 0; i < split1.length; i++) {
                int i1 = -1;
                try {
                    // A part too large for an int makes its own string rank older: a failure in s1
                    // returns 1, and a failure in s2 returns -1, e.g. 99999999999.0.0.
                    i1 = Integer.parseInt(split1[i]);
                } catch (Exception e) {
                    return 1;
                }
                int i2 = -1;
                try {
                    i2 = Integer.parseInt(split2[i]);
                } catch (Exception e) {
                    return -1;
                }
                if (i2 - i1 != 0) {
                    return i2 - i1;
                }
            }
            return 0;
        } else if (matches1) {
            return -1;
        } else if (matches2) {
            return 1;
        }
        return 0;
    }


    /**
     * 初始化native目录
     */
    public static void initNativeDirectory(Context context, String path) {
        // Chooses a reflection strategy by whether BaseDexClassLoader exists. It tries the File[]
        // variant first and the list-based one if that throws; errors are logged or ignored and do
        // not stop the System.load that follows.
        if (hasDexClassLoader()) {
            try {
                createNewNativeDirAboveEqualApiLevel14(context, path);
            } catch (Exception e) {
                try {

                    createNewNativeDirAboveEqualApiLevel21(context, path);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    PiLog.piError("Android so initNativeDirectory field !!! \n" + "Throwable: " + e.getMessage());
                }
            }

        } else {
            try {
                createNewNativeDirBelowApiLevel14(context, path);
                LogUtils.d("api_level_below_14");
            } catch (Exception e) {
                // 失败时忽略
            }
        }
    }

    /**
     * Prepends the path to PathClassLoader's mLibPaths String[], so it is searched before the
     * existing entries; it throws if that field is absent.
     */
    private static void createNewNativeDirBelowApiLevel14(Context context, String newNativeLibraryPath) throws NoSuchFieldException, IllegalAccessException {
        PathClassLoader classLoader = (PathClassLoader) context.getClassLoader();
        Field pathField_DexClassLoader = classLoader.getClass().getDeclaredField("mLibPaths");
        pathField_DexClassLoader.setAccessible(true);
        String[] oldLibraryPaths = (String[]) pathField_DexClassLoader.get(classLoader);
        // A new array one slot longer gets the new path at index 0 and the old entries after it in
        // their order, e.g. [a, b] becomes [new, a, b].
        Object newLibraryPaths = Array.newInstance(String.class, oldLibraryPaths.length + 1);
        Array.set(newLibraryPaths, 0, newNativeLibraryPath);

        for (int i = 1; i < oldLibraryPaths.length + 1; i++) {
            Array.set(newLibraryPaths, i, oldLibraryPaths[i - 1]);
        }
        pathField_DexClassLoader.set(classLoader, newLibraryPaths);
    }

    /**
     * Prepends the directory to DexPathList.nativeLibraryDirectories when that field holds a
     * File[]. If the field holds another type, the cast throws, and initNativeDirectory falls back
     * to the API 21 variant.
     */
    private static void createNewNativeDirAboveEqualApiLevel14(Context context, String newNativeLibraryPath) throws Exception {
        Object pathList = getPathList((PathClassLoader) context.getClassLoader());
        Field nativeLibraryDirectoriesField = pathList.getClass().getDeclaredField("nativeLibraryDirectories");
        nativeLibraryDirectoriesField.setAccessible(true);
        File[] oldNativeLibraryDirectories = (File[]) nativeLibraryDirectoriesField.get(pathList);
        Object newNativeLibraryDirectories = Array.newInstance(File.class, oldNativeLibraryDirectories.length + 1);
        Array.set(newNativeLibraryDirectories, 0, new File(newNativeLibraryPath));
        for (int i = 1; i < oldNativeLibraryDirectories.length + 1; i++) {
            Array.set(newNativeLibraryDirectories, i, oldNativeLibraryDirectories[i - 1]);
        }
        nativeLibraryDirectoriesField.set(pathList, newNativeLibraryDirectories);

    }

    private static void createNewNativeDirAboveEqualApiLevel21(Context context, String newNativeLibraryPath) throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {
        // Below API 21, it returns without changing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Object pathList = getPathList((PathClassLoader) context.getClassLoader());
        // The directory is appended to both the systemNativeLibraryDirectories and
        // nativeLibraryDirectories lists, changing them in place, so it comes after the existing
        // entries.
        Field systemNativeLibraryDirectoriesField = pathList.getClass().getDeclaredField("systemNativeLibraryDirectories");
        systemNativeLibraryDirectoriesField.setAccessible(true);
        List<File> oldSystemNativeLibraryDirectories = (List<File>) systemNativeLibraryDirectoriesField.get(pathList);
        oldSystemNativeLibraryDirectories.add(new File(newNativeLibraryPath));
        systemNativeLibraryDirectoriesField.set(pathList, oldSystemNativeLibraryDirectories);

        Field nativeLibraryDirectoriesField = pathList.getClass().getDeclaredField("nativeLibraryDirectories");
        nativeLibraryDirectoriesField.setAccessible(true);
        List<File> oldNativeLibraryDirectories = (ArrayList<File>) nativeLibraryDirectoriesField.get(pathList);
        oldNativeLibraryDirectories.add(new File(newNativeLibraryPath));
        nativeLibraryDirectoriesField.set(pathList, oldNativeLibraryDirectories);

        Class<?> DexPathList$Element = Class.forName("dalvik.system.DexPathList$Element");

        // nativeLibraryPathElements gets a new Element for the directory at index 0, built with
        // the four-argument Element constructor when that constructor exists.
        Field nativeLibraryPathElementsField = pathList.getClass().getDeclaredField("nativeLibraryPathElements");
        nativeLibraryPathElementsField.setAccessible(true);
        Object[] oldNativeLibraryPathElements_lollipop = (Object[]) nativeLibraryPathElementsField.get(pathList);
        Object newNativeLibraryPathElements = Array.newInstance(DexPathList$Element, oldNativeLibraryPathElements_lollipop.length + 1);

        try {
            Constructor<?> DexPathList$Element$constructor = DexPathList$Element.getConstructor(new Class[]{File.class, boolean.class, File.class, DexFile.class});
            Array.set(newNativeLibraryPathElements, 0, DexPathList$Element$constructor.newInstance(new File(newNativeLibraryPath), true, null, null));
            for (int i = 1; i < oldNativeLibraryPathElements_lollipop.length + 1; i++) {
                Array.set(newNativeLibraryPathElements, i, oldNativeLibraryPathElements_lollipop[i - 1]);
            }
            nativeLibraryPathElementsField.set(pathList, newNativeLibraryPathElements);
        } catch (IllegalArgumentException | NoSuchMethodException e) {
            // 构造器不存在或构造失败时改用 makePathElements 重建
            Method method = pathList.getClass().getDeclaredMethod("makePathElements", new Class[]{List.class});
            method.setAccessible(true);
            // makePathElements is static, hence the null receiver; it rebuilds all elements from
            // nativeLibraryDirectories, which already has the new directory appended at the end.
            Object result = method.invoke(null, new Object[]{oldNativeLibraryDirectories});
            nativeLibraryPathElementsField = pathList.getClass().getDeclaredField("nativeLibraryPathElements");
            nativeLibraryPathElementsField.setAccessible(true);
            nativeLibraryPathElementsField.set(pathList, result);
        } catch (InstantiationException e2) {
            e2.printStackTrace();
        } catch (InvocationTargetException e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Reads the private pathList field declared on BaseDexClassLoader, which PathClassLoader
     * inherits, so the field is looked up on that class and not on the runtime class.
     */
    private static Object getPathList(Object baseDexClassLoaderObject) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        return getField(baseDexClassLoaderObject, Class.forName("dalvik.system.BaseDexClassLoader"), "pathList");
    }

    private static Object getField(Object instance, Class<?> cls, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        Field localField = cls.getDeclaredField(fieldName);
        localField.setAccessible(true);
        return localField.get(instance);
    }

    /**
     * Separates the newer class loader layout from the older one by whether BaseDexClassLoader can
     * be loaded.
     */
    private static boolean hasDexClassLoader() {
        try {
            Class.forName("dalvik.system.BaseDexClassLoader");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }

    }

    public static void patch(String x) {
    }

    /**
     * @param inSo    已经加载成功的 So 的目录名
     * @param outSo   外部沙盒的 So 目录
     * @param runCfg  将要使用的配置文件
     * @param oldCfg  另一份配置文件
     */
    public static native void start(String inSo, String outSo, boolean useBrodcast, String runCfg, String oldCfg, boolean isAssets);


    /**
     * The older three-argument form without configs; startAppCenterSo calls the six-argument
     * start.
     */
    @Deprecated
    public static native void start(String inSo, String outSo, boolean useBrodcast);

    /**
     * startWebViewActivity inserts its result as raw script into the generated page.
     */
    public static native String readSys(String x);

    /**
     * startWebViewActivity uses a non-empty result for window.__assetsCfg in place of
     * readAssetsCfg(x).
     */
    public static native String updateCfg(String x);

    public static native String readAssetsCfg(String x);

    public static native String readDataCfg(String x);

    public static native String download(String x, String y);

    public static native byte[] decodeDecompress(byte[] encoding);

    public static native byte[] compressEncode(String encoding);

    /**
     * Backs initBreakpad and depends on the breakpad-core library loaded in the static
     * initializer.
     */
    private static native void initBreakpadNative(String dumpDir);

    /**
     * type holds the size in bytes for a file, -1 for a directory with entries, and -2 otherwise,
     * as set by readAssetsDir.
     */
    public static class SonFile {
        public String path;
        public int type;
    }

    /**
     * Process-wide state reached through sGameBean: sysCode from setSysCode, extensions from
     * startWebViewActivity, and resources keyed by path from setPath and setRes.
     */
    public static class GameBean {
        private byte[] sysCode;
        /**
         * Entries added by startWebViewActivity start with a dot.
         */
        private ArrayList<String> encodeType = new ArrayList<>();
        /**
         * Keyed by the path passed to setPath or setRes; this class never removes entries.
         */
        private final Map<String, ResBean> resMap = new HashMap<>();

        public byte[] getSysCode() {
            return sysCode;
        }

        /**
         * Returns the live map, not a copy, so callers see later setPath and setRes updates.
         */
        public Map<String, ResBean> getResMap() {
            return resMap;
        }

        public void addEncodeType(String encodeType) {
            this.encodeType.add(encodeType);
        }

        public ArrayList<String> getEncodeType() {
            return encodeType;
        }

        /**
         * pathType and fullPath come from setPath and res comes from setRes; any of them may still
         * be unset, e.g. res stays null when only setPath was called.
         */
        public static class ResBean {
            private int pathType;
            private String fullPath;
            private byte[] res;

            public int getPathType() {
                return pathType;
            }

            public String getFullPath() {
                return fullPath;
            }

            public byte[] getRes() {
                return res;
            }
        }
    }

}
