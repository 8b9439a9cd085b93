/*
 * Holds process-wide helpers for app startup, configuration, native-library loading, patching,
 * version-change cleanup and leaving or restarting the app. initApp must run first: it stores the
 * Context that getApp, the launcher and install helpers and the config readers dereference,
 * registers the activity lifecycle callbacks, and fills the two config maps. Values from the
 * run_config.json asset live in sRunConfigMap and are read-only afterwards. Values from the
 * external run_config.txt live in sRunConfigTxtMap and are written back to that file as JSON
 * whenever they change. copyV8so copies a native library out of assets and puts its directory on
 * the class loader's native search path through reflection, while runPatch and resetSetting act on
 * the external data/cfg file and on stored version strings.
 */
package com.pi.util;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.pi.other.PiLog;
import com.pi.other.UpdateUtils;

import dalvik.system.DexFile;
import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppUtil{

    /**
     * SPUtils key that holds the data version applied at the last version change; resetSetting
     * reads it as oldBoxVersion and overwrites it with deleteDataVersion.
     */
    private static final String BOX_VERSION = "sandboxVersion" ;

    /**
     * Cache of the last value read by getAppVersionName or resetSetting; each call overwrites it,
     * so it holds nothing until one of them has run.
     */
    private static String versionName;
    /**
     * Cache written by getAppVersionName's counterpart getAppVersionCode on every call.
     */
    private static int versionCode;
    /**
     * Last resumed activity, held softly so the garbage collector can reclaim it after the
     * activity is gone; written in onActivityResumed and read in getCurrentActivity, both under
     * the AppUtil.class lock.
     */
    private static SoftReference<Activity> sCurrentActivitySoftRef;

    /**
     * Set once by initApp; every method that calls getPackageName, getPackageManager or
     * startActivity on it throws NullPointerException if called before initApp.
     */
    private static Context sContext;
    /**
     * Activities that have been created and not yet destroyed, pushed in onActivityCreated and
     * removed in onActivityDestroyed.
     */
    private static Stack<Activity> sActivityStack = new Stack<>();
    // 运行时配置文件
    private static final String RUN_CONFIG_JSON_FILE_NAME = "run_config.json";
    /**
     * Filled from the run_config.json asset during initApp; a missing key reads as null through
     * getConfig.
     */
    private static HashMap<String,String> sRunConfigMap = new HashMap<>();
    /**
     * Filled from run_config.txt plus device entries during initApp; every setConfigByRunConfigTxt
     * call rewrites the whole file from this map.
     */
    private static HashMap<String,String> sRunConfigTxtMap = new HashMap<>();


    /**
     * Wall-clock millisecond time at which initApp ran, exposed through getInitTime; 0 before
     * initApp.
     */
    private static long sInitTime;
    /**
     * Progress marker shared across threads, hence volatile; -1 until initApp sets it to 0.
     */
    public static volatile int sCurrentStep = -1;

    /**
     * Destination of the library copied by copyV8so; null until copyV8so has run.
     */
    public static File newInDataV8So;

    /**
     * Assets subdirectory whose entries are named by version; copyV8so picks one of these names.
     */
    private static final String ASSETS_BIN_DIR = "bin";
    /**
     * Relative directory under the internal app data path; each copied library sits in a
     * subdirectory named after its asset entry.
     */
    private static final String DATA_SO_DIR = "data/bin";

    /**
     * The order matters: the context is stored first because the readers use getApp, and the
     * context must actually be an Application or the cast below throws ClassCastException.
     */
    public static void initApp(Context context) {
            sCurrentStep = 0;
            sInitTime = System.currentTimeMillis();
            sContext = context;
            recordCurrentActivity((Application) context);
            // read ########### run_config.json ######
            readJsonFile(RUN_CONFIG_JSON_FILE_NAME, sRunConfigMap);
            PiLog.piInfo("[\"{\\\"step\\\":1010,\\\"stepname\\\":\\\"android-Application-progress\\\"}\"]");
            // Must follow readJsonFile, because readRunConfigTXT fills keys missing from
            // run_config.txt with getConfig values from sRunConfigMap.
            readRunConfigTXT();
    }
    /**
     * Set only after loadPatch returned without throwing, so a failed attempt is retried on the
     * next runPatch call in the same process.
     */
    private static boolean isPatchApplied = false;
    /**
     * A patch is loaded only when the cfg's patch_version array contains a string equal to the
     * built-in version pair and the patch file exists. A missing or unparsable cfg makes
     * readDataCfg return null, and the resulting exception is logged by the outer catch without
     * loading anything.
     */
    public static void runPatch(Context context, Activity activity){
        if(isPatchApplied){
            return;
        }
        try {
            LogUtils.d("Git Tag 版本名：" + "2.45.0");
            JSONObject jsonObject = readDataCfg();
            JSONArray jsonArray = jsonObject.getJSONArray("patch_version");
            LogUtils.d("patch version === ", jsonArray);
            // Entries in patch_version must match this joined string exactly, for example
            // "2.31.9-2.45.0"; no ordering or prefix comparison is done.
            String now_version = "2.31.9" + "-" + "2.45.0";
            jsonArray.getString(0);
            for(int i=0; i<jsonArray.length(); i++) {
                String v = jsonArray.getString(i);
                if (!now_version.equals(v)) continue;
                LogUtils.d("activity === ", activity);
                String path = PathUtils.getExternalAppDataPath() + "/data/patch/patch_signed_7zip.apk";
                // If the file is absent the loop just moves on, so a matching entry without a
                // patch file loads nothing.
                if(new File(path).exists()) {
                    try {
                        //通过反射方式调用，已规避类找不到的异常
                        LogUtils.d("反射调用load patch");
                        // The loader class is looked up by name at runtime. If it is missing, the
                        // ClassNotFoundException is caught by the inner handler, the failure is
                        // logged, and the loop keeps scanning.
                        Class clazz = Class.forName("com.pi.webview_app.tinker.TinkerExecuteManager");
                        Method method = clazz.getMethod("loadPatch", Context.class);
                        method.invoke(null, context);
                        isPatchApplied = true;
                        // Stops after the first successful load so loadPatch is never invoked
                        // twice for duplicate matching entries.
                        break;
                    } catch (Exception e) {
                        LogUtils.e("patch load failed::", e);
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e(e);
        }
    }

    private static Boolean copyPatch(){
        String privateDirPath = PathUtils.getExternalAppDataPath();
        String path = privateDirPath + "/patch_signed_7zip.apk";
        LogUtils.d("path===", path);
        try {
            File patchPath = new File("/storage/emulated/0/patch_signed_7zip.apk");
            if (!patchPath.exists()) {
                patchPath.getParentFile().mkdirs();
                LogUtils.d("创建", patchPath);

            } else {
                patchPath.delete();
            }
            LogUtils.d("创建patch文件？？");
            patchPath.createNewFile();
            return FileIOUtils.writeFileFromBytesByChannel("/storage/emulated/0/patch_signed_7zip.apk", FileIOUtils.readFile2BytesByChannel(path),false);
        }catch (Exception e){
            LogUtils.e(e);
            e.printStackTrace();
        }
        return false;
    }

    private static void askForRequiredPermissions(Context context, Activity activity) {
        LogUtils.d("Build.VERSION.SDK_INT == ", Build.VERSION.SDK_INT);
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //api level 小于23的设备不用进行此权限检测
            return;
        }

        if(!hasRequiredPermissions(context)) {
            LogUtils.d("????what happened ??");
            ActivityCompat.requestPermissions( activity, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 0);
        }
    }

    /* false:缺少权限  True:已经有了权限 */
    private static boolean hasRequiredPermissions(Context context){
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            if ( ContextCompat.checkSelfPermission( context, Manifest.permission.READ_EXTERNAL_STORAGE )
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }else{
                return true;
            }
        }else{
            if ( ContextCompat.checkSelfPermission( context, Manifest.permission.WRITE_EXTERNAL_STORAGE )
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }else{
                return true;
            }
        }
    }
    /**
     * Reads <external app data>/data/cfg, which must hold a JSON array whose first element is an
     * object. It returns null when the file is missing, the text is not an array, or the array is
     * empty, because getJSONObject(0) then throws JSONException.
     */
    public static JSONObject readDataCfg() {
        File dataCfgFile = new File(PathUtils.getExternalAppDataPath(), "data/cfg");
        if (FileUtils.isFileExists(dataCfgFile)) {
            String str = FileIOUtils.readFile2String(dataCfgFile);
            try {
                JSONArray jsonArray = new JSONArray(str);
                return jsonArray.getJSONObject(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Picks one library version from the assets bin directory and copies bin/<name> to <internal
     * app data>/data/bin/<name>/libapp_start.so. When that write succeeds, it registers the
     * containing directory with the class loader so that native lookups by library name can
     * resolve from it.
     */
    public static void copyV8so() {
        //#step 拷贝so
        Log.d("PiLog", "Will copy assets so");
        JSONObject runCfgJson = readAssetsCfg();


        String soName = null;
        try {
            String[] soArr = getApp().getAssets().list(ASSETS_BIN_DIR);
            LogUtils.d("soArr==",soArr);
            if (soArr != null && soArr.length > 0) {
                // The ascending sort uses UpdateUtils.compareOnlyVersion through
                // sComparatorOnlyVersion, and the entry that sorts first is taken.
                Arrays.sort(soArr, sComparatorOnlyVersion);
                soName = soArr[0];
            }

        } catch (IOException e) {
            LogUtils.d("error???", e);
            e.printStackTrace();
        }
        File inDataSoDir = new File(PathUtils.getInternalAppDataPath(), DATA_SO_DIR);
        LogUtils.d("inDataSoDir ==", inDataSoDir);

        // For example, an asset entry named "1.2.0" yields
        // <internal>/data/bin/1.2.0/libapp_start.so.
        newInDataV8So = new File(new File(inDataSoDir, soName), "libapp_start.so");
        Log.d("PiLog", newInDataV8So.toString());
        try {
            final InputStream is = getApp().getAssets().open(ASSETS_BIN_DIR + "/" + soName);
            boolean canLoad = FileIOUtils.writeFileFromIS(newInDataV8So, is);
            LogUtils.d("canLoad::", canLoad);
            LogUtils.d("isisis", is);
            // The search path is changed only after a complete write, so the class loader never
            // points at a directory without the library.
            if (canLoad) {
                initNativeDirectory(getApp(), newInDataV8So.getParent());
                LogUtils.d("设置so加载路径", newInDataV8So.getParent());
                final List<File> files = FileUtils.listFilesInDir(inDataSoDir);

                for (File f : files) {
                    TextUtils.equals(f.getName(), soName);
                }


            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole cfg asset in one read sized by available(), decodes it as UTF-8 and returns
     * the first object of the JSON array. Any read or parse failure leaves an empty string or a
     * null object, so the result is null.
     */
    private static JSONObject readAssetsCfg() {
        String read = "";
        try (InputStream is = getApp().getAssets().open("cfg")) {
            int length = is.available();
            byte[] buffer = new byte[length];
            is.read(buffer);
            read = new String(buffer, "utf8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONArray dataJsonArr = null;
        JSONObject jsonObject = null;
        try {
            dataJsonArr = new JSONArray(read);
            jsonObject = dataJsonArr.getJSONObject(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Chooses the library version from the "so" object in this order: try_version, then last_ok,
     * then version. The chosen value is recorded as run_version in the passed object, which this
     * method mutates. It returns null if "so" is missing, or if none of the three keys holds a
     * value, because getString then throws JSONException.
     */
    public static String getSoVersion(JSONObject runCfgJson) {
        String version = null;
        try {
            JSONObject so = runCfgJson.getJSONObject("so");
            if (!so.isNull("try_version")) {
                version = so.getString("try_version");
                LogUtils.d("so use try_version: ", version);

                // set try_version be null
                so.put("try_version", null);
                so.put("run_version", version);
                runCfgJson.put("so", so);

                // write once when use try_version
                String str = "[" + runCfgJson.toString() + "]";
                // Only the try_version branch persists the change, writing the object back wrapped
                // in an array so readDataCfg can read it again as element 0.
                File cfgFile = new File(PathUtils.getExternalAppDataPath(), "data/cfg");
                FileIOUtils.writeFileFromString(cfgFile, str);

            } else if (!so.isNull("last_ok")) {
                version = so.getString("last_ok");

                so.put("run_version", version);
                runCfgJson.put("so", so);

                LogUtils.d("so use last_ok: ", version);
            } else {
                version = so.getString("version");

                so.put("run_version", version);
                runCfgJson.put("so", so);

                LogUtils.d("so use version: ", version);
            }
        } catch (JSONException e) {
            LogUtils.d("get so version of cfg failed!! reason: " + e);
            e.printStackTrace();
        }
        return version;
    }

    /**
     * set mNativeLibraryDirectories Or mLibPaths field of PathClassLoader
     *
     * @param nativeDir
     */
    public static void initNativeDirectory(Context context, String nativeDir) {
        if (hasDexClassLoader()) {
            try {
                createNewNativeDirAboveEqualApiLevel14(context, nativeDir);
            } catch (Exception e) {
                try {
                    createNewNativeDirAboveEqualApiLevel21(context, nativeDir);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            try {
                createNewNativeDirBelowApiLevel14(context, nativeDir);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds an array one longer with nativeDir at index 0. For example, ["/a", "/b"] becomes
     * [nativeDir, "/a", "/b"], so the new directory is searched first.
     */
    private static void createNewNativeDirBelowApiLevel14(Context context, String nativeDir) throws NoSuchFieldException, IllegalAccessException {
        PathClassLoader pathClassLoader = (PathClassLoader) context.getClassLoader();
        final Field pathField = pathClassLoader.getClass().getDeclaredField("mLibPaths");
        pathField.setAccessible(true);
        final String[] libPaths = (String[]) pathField.get(pathClassLoader);

        final String[] newLibPaths = (String[]) Array.newInstance(String.class, libPaths.length + 1);
        Array.set(newLibPaths, 0, nativeDir);
        for (int i = 1; i < libPaths.length + 1; i++) {
            Array.set(newLibPaths, i, libPaths[i - 1]);
        }
        pathField.set(pathClassLoader, newLibPaths);
    }

    /**
     * Same prepend as the mLibPaths variant, applied to DexPathList.nativeLibraryDirectories as a
     * File array. The cast throws when the field is a List, which is the signal
     * initNativeDirectory uses to switch to the other layout.
     */
    private static void createNewNativeDirAboveEqualApiLevel14(Context context, String nativeDir) throws Exception {
        Object dexPathList = getPathList((PathClassLoader) context.getClassLoader());
        final Field nativeLibraryFiledPath = dexPathList.getClass().getDeclaredField("nativeLibraryDirectories");
        nativeLibraryFiledPath.setAccessible(true);
        final File[] nativeLibraryDirectories = (File[]) nativeLibraryFiledPath.get(dexPathList);

        final File[] newNativeLibraryDirectories = (File[]) Array.newInstance(File.class, nativeLibraryDirectories.length + 1);
        Array.set(newNativeLibraryDirectories, 0, new File(nativeDir));
        for (int i = 1; i < nativeLibraryDirectories.length + 1; i++) {
            Array.set(newNativeLibraryDirectories, i, nativeLibraryDirectories[i - 1]);
        }
        nativeLibraryFiledPath.set(dexPathList, newNativeLibraryDirectories);
    }

    /**
     * Returns without change below Lollipop. Otherwise nativeDir is appended to both directory
     * lists, and then nativeLibraryPathElements, the structure native lookups iterate, is rebuilt
     * with a new Element for nativeDir at index 0.
     */
    private static void createNewNativeDirAboveEqualApiLevel21(Context context, String nativeDir) throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        Object dexPathList = getPathList((PathClassLoader) context.getClassLoader());
        final Field systemNativeLibraryDirectoriesFiled = dexPathList.getClass().getDeclaredField("systemNativeLibraryDirectories");
        systemNativeLibraryDirectoriesFiled.setAccessible(true);
        List<File> systemNativeLibraryDirectories = (List<File>) systemNativeLibraryDirectoriesFiled.get(dexPathList);
        systemNativeLibraryDirectories.add(new File(nativeDir));
        systemNativeLibraryDirectoriesFiled.set(dexPathList, systemNativeLibraryDirectories);

        final Field nativeLibraryDirectoriesFiled = dexPathList.getClass().getDeclaredField("nativeLibraryDirectories");
        nativeLibraryDirectoriesFiled.setAccessible(true);
        //should be ArrayList according to ClassLoader.addDexPath method
        final List<File> nativeLibraryDirectories = (ArrayList<File>) nativeLibraryDirectoriesFiled.get(dexPathList);
        // The lists are updated before the elements, so the makePathElements fallback below sees
        // nativeDir in nativeLibraryDirectories.
        nativeLibraryDirectories.add(new File(nativeDir));
        nativeLibraryDirectoriesFiled.set(dexPathList, nativeLibraryDirectories);

        Class<?> elementClass = Class.forName("dalvik.system.DexPathList$Element");
        Field nativeLibraryFiledPath = dexPathList.getClass().getDeclaredField("nativeLibraryPathElements");
        nativeLibraryFiledPath.setAccessible(true);
        final Object[] nativeLibraryPathElements = (Object[]) nativeLibraryFiledPath.get(dexPathList);
        Object newNativeLibraryDirectories = Array.newInstance(elementClass, nativeLibraryPathElements.length + 1);
        try {
            // Uses the four-argument Element constructor (directory, isDirectory flag, zip, dex
            // file) where it exists. If it does not, NoSuchMethodException sends control to the
            // fallback.
            Constructor<?> constructor = elementClass.getConstructor(File.class, boolean.class, File.class, DexFile.class);
            Array.set(newNativeLibraryDirectories, 0, constructor.newInstance(new File(nativeDir), true, null, null));
            for (int i = 1; i < nativeLibraryPathElements.length + 1; i++) {
                Array.set(newNativeLibraryDirectories, i, nativeLibraryPathElements[i - 1]);
            }
            nativeLibraryFiledPath.set(dexPathList, newNativeLibraryDirectories);
        } catch (IllegalArgumentException | NoSuchMethodException e) {
            // The fallback rebuilds every element from the updated nativeLibraryDirectories list
            // through the static makePathElements(List) and replaces the field wholesale.
            // nativeDir then comes last instead of first.
            Method makePathElements = dexPathList.getClass().getDeclaredMethod("makePathElements", List.class);
            makePathElements.setAccessible(true);
            Object elmentObject = makePathElements.invoke(null, nativeLibraryDirectories);
            Field nativeLibraryFiled = dexPathList.getClass().getDeclaredField("nativeLibraryPathElements");
            nativeLibraryFiled.setAccessible(true);
            nativeLibraryFiled.set(dexPathList, elmentObject);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the private pathList of BaseDexClassLoader, the DexPathList whose fields the
     * native-directory methods rewrite.
     */
    private static Object getPathList(Object baseDexClassLoader) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        return getField(baseDexClassLoader, Class.forName("dalvik.system.BaseDexClassLoader"), "pathList");
    }

    /**
     * Takes the declaring class explicitly because getDeclaredField only sees fields declared on
     * that exact class. pathList is inherited by PathClassLoader, so obj.getClass() would not find
     * it.
     */
    private static Object getField(Object obj, Class cl, String field) throws NoSuchFieldException, IllegalAccessException {
        Field localField = cl.getDeclaredField(field);
        localField.setAccessible(true);
        return localField.get(obj);
    }

    /**
     * Detects the DexPathList-based class loader layout by whether BaseDexClassLoader can be
     * loaded.
     */
    private static boolean hasDexClassLoader() {
        try {
            Class.forName("dalvik.system.BaseDexClassLoader");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
    public static Context getApp() {
        return sContext;
    }

    /**
     * Returns null if no activity has resumed yet or if the soft reference has been cleared by the
     * garbage collector.
     */
    public static Activity getCurrentActivity() {
        synchronized (AppUtil.class) {
            if (sCurrentActivitySoftRef != null) {
                return sCurrentActivitySoftRef.get();
            } else {
                return null;
            }
        }
    }

    /**
     * Removes every whitespace character, not just the ends. For example, "Pixel 7 Pro" becomes
     * "Pixel7Pro", and a null model becomes "".
     */
    public static String getModel(){
        String model = Build.MODEL;
        if (model != null) {
            model = model.trim().replaceAll("\\s*", "");
        }else {
            model = "";
        }
        return model;
    }

    public static String getConfig(String key) {
        return sRunConfigMap.get(key);
    }

    public static String getConfigByRunConfigTxt(String key) {
        return sRunConfigTxtMap.get(key);
    }

    /**
     * Each call serializes the whole map and overwrites run_config.txt, so the file always mirrors
     * the in-memory map after a change.
     */
    public static void setConfigByRunConfigTxt(String key,String value) {
        sRunConfigTxtMap.put(key,value);
        FileIOUtils.writeFileFromString(new File(PathUtils.getExternalAppDataPath(), "run_config.txt"),JsonUtils.objToJson(sRunConfigTxtMap));
    }

    /**
     * Starts the launcher activity in a cleared task. Only when isKillProcess is true is the
     * current process killed afterwards, which also discards all static state in this class.
     */
    public static void relaunchApp(boolean isKillProcess) {
        Intent intent = getLaunchAppIntent(sContext.getPackageName());
        if (intent == null) {
            Log.e("AppUtils", "Didn't exist launcher activity.");
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        sContext.startActivity(intent);
        if (!isKillProcess) return;
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
    /**
     * Returns null when getLauncherActivity finds nothing, since its empty-string result is tested
     * with FileUtils.isSpace.
     */
    public static Intent getLaunchAppIntent(String packageName) {
        String launcherActivity = getLauncherActivity(packageName);
        if (FileUtils.isSpace(launcherActivity)) return null;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(packageName, launcherActivity);
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * When several launcher activities exist, the first ResolveInfo returned by the package
     * manager is used.
     */
    public static String getLauncherActivity(String packageName) {
        if (FileUtils.isSpace(packageName)) return "";
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);
        PackageManager pm = sContext.getPackageManager();
        List<ResolveInfo> info = pm.queryIntentActivities(intent, 0);
        if (info == null || info.size() == 0) return "";
        return info.get(0).activityInfo.name;
    }

    /**
     * Looks up the app's own package each time and refreshes the cached versionName.
     */
    public static String getAppVersionName() {
        String packageName = sContext.getPackageName();
        PackageManager pm = sContext.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionName = packageInfo.versionName;
        return versionName;
    }
    /**
     * Looks up the app's own package each time and refreshes the cached versionCode.
     */
    public static int getAppVersionCode() {
        String packageName = sContext.getPackageName();
        PackageManager pm = sContext.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionCode = packageInfo.versionCode;
        return versionCode;
    }
    /**
     * Starts the installer only when an intent could be built, which requires the file to exist.
     */
    public static void installApp(final File file) {
        Intent installAppIntent = getInstallAppIntent(file);
        if (installAppIntent == null) return;
        sContext.startActivity(installAppIntent);
    }
    public static Intent getInstallAppIntent(final File file) {
        if (!UtilsBridge.isFileExists(file)) return null;
        Uri uri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file);
        } else {
            String authority = sContext.getPackageName() +
                    ".utilcode.provider";
            uri = FileProvider.getUriForFile(sContext, authority, file);
        }
        return getInstallAppIntent(uri);
    }

    /**
     * Returns null for a null uri.
     */
    public static Intent getInstallAppIntent(final Uri uri) {
        if (uri == null) return null;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The read grant lets the installer open the content URI. setFlags replaces any
            // earlier flags, and NEW_TASK is then added on top.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Finishes every activity that ActivityThread knows of, with the current one first,
     * suppressing transitions, and then kills the process. Killing only happens after all finish
     * calls have been made.
     */
    public static void exitApp(){
        List<Activity> allActivities = getActivitiesByReflect();
        mActivityList.addAll(allActivities);
        for (Activity activity : mActivityList) {
            activity.finish();
            activity.finishAffinity();
            activity.overridePendingTransition(0,0);
        }
        LogUtils.d("杀进程");
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }


    /**
     * Used only by exitApp, which appends to it; it is never cleared.
     */
    private static LinkedList<Activity> mActivityList = new LinkedList<>();
    /**
     * Walks ActivityThread.mActivities by reflection. The first record found that is not paused is
     * treated as the current activity and placed at index 0; the others keep map order. If
     * reflection fails partway, the activities collected so far are still returned.
     */
    private static List<Activity> getActivitiesByReflect() {
        List<Activity> list = new LinkedList<>();
        Activity currentActivity = null;
        try {
            Object activityThread = getActivityThread();
            Field mActivitiesField = activityThread.getClass().getDeclaredField("mActivities");
            mActivitiesField.setAccessible(true);
            Object mActivities = mActivitiesField.get(activityThread);
            if (!(mActivities instanceof Map)) return list;
            Map<Object, Object> activities = (Map) mActivities;
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                Activity activity = (Activity) activityField.get(activityRecord);
                if (currentActivity == null) {
                    Field pausedField = activityRecordClass.getDeclaredField("paused");
                    pausedField.setAccessible(true);
                    if (!pausedField.getBoolean(activityRecord)) {
                        currentActivity = activity;
                    } else {
                        list.add(activity);
                    }
                } else {
                    list.add(activity);
                }
            }
        } catch (Exception e) {
            Log.e("UtilsActivityLifecycle", "getActivitiesByReflect: " + e.getMessage());
        }
        if (currentActivity != null) {
            list.add(0, currentActivity);
        }
        return list;
    }
    /**
     * Tries the static sCurrentActivityThread field first and falls back to the public static
     * currentActivityThread method; the result is null if both fail.
     */
    private static Object getActivityThread() {
        Object activityThread = getActivityThreadInActivityThreadStaticField();
        if (activityThread != null) return activityThread;
        return getActivityThreadInActivityThreadStaticMethod();
    }
    private static Object getActivityThreadInActivityThreadStaticField() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Field sCurrentActivityThreadField = activityThreadClass.getDeclaredField("sCurrentActivityThread");
            sCurrentActivityThreadField.setAccessible(true);
            return sCurrentActivityThreadField.get(null);
        } catch (Exception e) {
            Log.e("UtilsActivityLifecycle", "getActivityThreadInActivityThreadStaticField: " + e.getMessage());
            return null;
        }
    }

    private static Object getActivityThreadInActivityThreadStaticMethod() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            return activityThreadClass.getMethod("currentActivityThread").invoke(null);
        } catch (Exception e) {
            Log.e("UtilsActivityLifecycle", "getActivityThreadInActivityThreadStaticMethod: " + e.getMessage());
            return null;
        }
    }

    /**
     * On Marshmallow and later the process reports its own bitness. On Lollipop and Lollipop MR1,
     * os.arch is checked for "64", so "aarch64" gives true. Below Lollipop the result is always
     * false.
     */
    public static boolean is64Bit() {
        boolean is64Bit = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            is64Bit = android.os.Process.is64Bit();
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            String currentAppArch = System.getProperty("os.arch");
            is64Bit = (null != currentAppArch && currentAppArch.contains("64"));
        }
        return is64Bit;
    }


    /**
     * Runs the version-change cleanup when the installed versionName differs from the one stored
     * in SPUtils. On a first install the stored value defaults to "0.0.0", so the branch runs then
     * too.
     */
    public static void resetSetting() {

        // to check UI version name change.
        final String currentPackageName = sContext.getPackageName();
        try {
            versionName = sContext.getPackageManager().getPackageInfo(currentPackageName, 0).versionName;
        } catch (Exception e) {
            LogUtils.d("error::", e);
        }
        final String currentVersion = versionName;
        // box
        final String defaultVersion = "0.0.0";
        final String oldVersion = SPUtils.getParam("versionName", defaultVersion);
        String oldBoxVersion = SPUtils.getParam(BOX_VERSION, defaultVersion);

        LogUtils.i("Is the APP updated?", "oldVersion: " + oldVersion, "currentVersion: " + currentVersion + " oldBoxVersion:" + oldBoxVersion);
        // Inside this branch, deleteData and the cfg deletion below evaluate the same condition on
        // deleteDataVersion, oldBoxVersion and currentVersion, so both wipes happen together or
        // not at all.
        if (!TextUtils.equals(oldVersion, currentVersion)) {
            // 更新的时候存储
            setConfigByRunConfigTxt("key720517",getConfig("key720517"));

            deleteData(currentVersion, oldVersion, oldBoxVersion);

            String newBoxVersion = getConfig("key1949");
            // If key1949 is absent or empty, deleteDataVersion becomes "0.0.0", and that is the
            // value stored under BOX_VERSION below.
            String deleteDataVersion = TextUtils.isEmpty(newBoxVersion) ? defaultVersion : newBoxVersion;
            // update config cfg
            if (UpdateUtils.compareOnlyVersion(deleteDataVersion, oldBoxVersion) < 0 && UpdateUtils.compareOnlyVersion(deleteDataVersion, currentVersion) >= 0) {
                //deleteDataVersion < oldBoxVersion && deleteDataVersion >= currentVersion
                deleteAllCfgInData();
            }

            // The stored versions are written only after the deletions. If the process dies during
            // cleanup, the versions still differ and the cleanup runs again on the next start.
            SPUtils.setParam("versionName", currentVersion);
            SPUtils.setParam(BOX_VERSION, deleteDataVersion);
        }

    }

    public static long getInitTime() {
        return sInitTime;
    }

    /**
     * Registers callbacks that keep sActivityStack in step with creation and destruction and
     * update sCurrentActivitySoftRef on every resume. Only the resume update takes the
     * AppUtil.class lock that getCurrentActivity also uses.
     */
    private static void recordCurrentActivity(Application application) {

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                sActivityStack.add(activity);
                LogUtils.d("Stack新增了Activity:" + activity.getLocalClassName(),
                        "Stack目前Activity容量:" + sActivityStack.size());
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                synchronized (AppUtil.class) {
                    sCurrentActivitySoftRef = new SoftReference<Activity>(activity);
                    LogUtils.d("Current activity:" + activity.getLocalClassName(),
                            "Stack current activity num:" + sActivityStack.size());
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                LogUtils.d("onActivityPaused" + activity.getLocalClassName());
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                sActivityStack.remove(activity);
                LogUtils.d("Stack移除了Activity:" + activity.getLocalClassName(),
                        "Stack目前Activity容量:" + sActivityStack.size());
            }
        });
    }


    /**
     * Parses a JSON asset into the given map. A value that is not a String fails the cast and is
     * logged and skipped, while the other keys are still copied. Empty content logs an error and
     * leaves the map unchanged.
     */
    private static void readJsonFile(final String file, final HashMap<String,String> map) {

        final String jsonStr = AssetsUtils.getStringContent(file);
        if (!TextUtils.isEmpty(jsonStr)) {
            final Map<String, Object> mapObj = JsonUtils.jsonToMap(jsonStr);
            for (String keyStr : mapObj.keySet()) {
                try {
                    map.put(keyStr, (String) mapObj.get(keyStr));
                } catch (Exception e) {
                    String msg = file + " format err: " + e.getMessage();
                    LogUtils.e(msg);
                    PiLog.piError(msg);
                    e.printStackTrace();
                }
            }
        }else{
            final String errMsg = file + " JSON is empty!";
            LogUtils.e(errMsg);
            PiLog.piError(errMsg);
        }
    }

    /**
     * Loads run_config.txt if present and copies the run_config.json asset to <external>/data/
     * when it is not there yet. It then overwrites the device entries on every start.
     */
    private static void readRunConfigTXT() {
        final File configFile = new File(PathUtils.getExternalAppDataPath(), "run_config.txt");
        String readConfigJson = FileIOUtils.readFile2String(configFile);
        if (!TextUtils.isEmpty(readConfigJson)) {
            final Map<String, Object> mapObj = JsonUtils.jsonToMap(readConfigJson);
            for (String keyStr : mapObj.keySet()) {
                sRunConfigTxtMap.put(keyStr, (String) mapObj.get(keyStr));
            }
        }

        // 从 asset copy 到 data 里
        if (!new File(PathUtils.getExternalAppDataPath() + "/data/" + RUN_CONFIG_JSON_FILE_NAME).exists())
            copyAssetToData(RUN_CONFIG_JSON_FILE_NAME);
        boolean isNeedSave = false;

        // The device entries only reach the file when a save is triggered here or by a later
        // setConfigByRunConfigTxt call.
        sRunConfigTxtMap.put("device_model", getModel());
        sRunConfigTxtMap.put("android_version", "" + Build.VERSION.RELEASE);
        sRunConfigTxtMap.put("android_sdk_version", "" + Build.VERSION.SDK_INT);

        // containsKey is used rather than a null check, so a key stored with a null value, which
        // happens when getConfig returns null, is not filled again on later starts.
        if(!sRunConfigTxtMap.containsKey("key5927")) {
            sRunConfigTxtMap.put("key5927", getConfig("key5927"));
            isNeedSave = true;
        }

        if(!sRunConfigTxtMap.containsKey("key720517")) {
            sRunConfigTxtMap.put("key720517", getConfig("key720517"));
            isNeedSave = true;
        }

        if(isNeedSave) {
            FileIOUtils.writeFileFromString(configFile, JsonUtils.objToJson(sRunConfigTxtMap));
        }
    }

    /**
     * Streams an asset in 4 KB chunks to <external app data>/data/<assetFile>, creating parent
     * directories as needed. Opening FileOutputStream truncates any existing file, so an earlier
     * copy is replaced rather than appended to.
     */
    public static void copyAssetToData(String assetFile){
        InputStream in = null;
        try {
            in = AppUtil.getApp().getAssets().open(assetFile);
            FileOutputStream os = null;
            if (null == in) {
                LogUtils.e("拷贝run_config失败，空目录");
            } else {
                try {
                    File appDataDir = new File(PathUtils.getExternalAppDataPath());
                    File file = new File(appDataDir + "/data/" + assetFile);
                    if (!file.exists()){
                        file.getParentFile().mkdirs();
                    }
                    file.createNewFile();
                    os = new FileOutputStream(file);
                    byte[] buffer = new byte[1024 * 4];
                    int length = 0;
                    while ((length = in.read(buffer)) >= 0) {
                        os.write(buffer, 0, length);
                    }
                    os.close();
                } catch (IOException e) {
                    LogUtils.d("assert copy err = ", e);
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            LogUtils.e("get [" + assetFile + "] copy asset err: " + e.getMessage() );
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Deprecated
    private static void initLogLocal() {
        final String keyStr = "key9527";
        final String fkey = "1995";
        String mapVal = sRunConfigMap.get(keyStr);
        if (TextUtils.equals(mapVal, fkey)) {
            // 这个条件判断没什么用
            LogUtils.d("Open log landing" );
        } else {
            //非目标码不需要记录\起始日志
            LogUtils.d("Close log landing" );
        }
    }

    private static void initLanguage(){
        String language = sRunConfigMap.get("key8848");
    }
    /**
     * Deletes data when deleteDataVersion sorts before oldBoxVersion but not before
     * currentVersion; both comparisons use UpdateUtils.compareOnlyVersion.
     */
    private static void deleteData(String currentVersion, String oldVersion, String oldBoxVersion) {
        // delete data dir
        /* 远程key1949比对
         需要删除：defaultVersion < oldBoxVersion && defaultVersion >= currentVersion「需要删除data/...」
         不需要删除条件 ：defaultVersion >= oldBoxVersion || defaultVersion < currentVersion「不需要删除data/...」*/
        String newBoxVersion = getConfig("key1949");
        String deleteDataVersion = TextUtils.isEmpty(newBoxVersion) ? "0.0.0" : newBoxVersion;
        if (!(UpdateUtils.compareOnlyVersion(deleteDataVersion, oldBoxVersion) >= 0 || UpdateUtils.compareOnlyVersion(deleteDataVersion, currentVersion) < 0)) {
            //deleteDataVersion < oldBoxVersion && deleteDataVersion >= currentVersion
            LogUtils.i("deleteDataVersion: " + deleteDataVersion, "Need to delete data." );
            // Entries whose full path contains "so" or "sys" anywhere are kept. The test is on the
            // whole path string, not just the file name.
            FileFilter filterDeleteData = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String filePath = pathname.getPath();
                    // 保留 so 与 sys 相关文件
                    if (filePath.contains("so") || filePath.contains("sys")) return false;
                    return true;
                }
            };
            FileUtils.deleteFilesInDirWithFilter(PathUtils.getExternalAppDataPath() + "/data", filterDeleteData);
            // delete sandbox 完整升级
            FileFilter filterInternalDeleteData = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String fileName = pathname.getName();
                    if (fileName.contains("data")) return false;
                    return true;
                }
            };
            FileUtils.deleteFilesInDirWithFilter(PathUtils.getInternalAppDataPath(), filterInternalDeleteData);
        }else{
            LogUtils.i("deleteDataVersion: " + deleteDataVersion, "No need to delete data." );
        }
    }

    /**
     * Deletes data/cfg and the cfg file inside each directory directly under data/app, leaving the
     * rest of those directories in place.
     */
    private static void deleteAllCfgInData(){
        final File data = new File(PathUtils.getExternalAppDataPath(), "data");
        FileUtils.delete(new File(data, "cfg"));
        for (File file : FileUtils.listFilesInDir(new File(data, "app"))) {
            if (FileUtils.isDir(file)){
                FileUtils.delete(new File(file, "cfg"));
            }
        }
    }


    /**
     * 版本号比较
     */
    private static Comparator<String> sComparatorOnlyVersion = new Comparator<String>() {
        @Override
        public int compare(final String version1, final String version2) {
            return UpdateUtils.compareOnlyVersion(version1, version2);
        }
    };
}
