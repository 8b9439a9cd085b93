/*
 * Class names come from one of two places. findClassNames first lists every class in the APK's
 * dex. If that fails or matches nothing, it scans the class loader's resources, walking folders
 * and jars under each package's parent path. Names collect in a TreeSet, so they are unique and
 * sorted. getClassByPackageNameOrParentClass then loads each one without initialising it and
 * filters by parent type. getJsonByClassAndMethod turns that list into a sorted JSON map of public
 * method signatures. The package arrays are public static and mutable, so a change to them affects
 * every later scan.
 */
package com.pi.util;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import dalvik.system.DexFile;

/**
 * Finds the app's own classes by package prefix: in the APK's dex on a device, otherwise on the
 * class path of the loader that loaded this class.
 */
public final class CodeUtils {
    /**
     * The JS API classes (com.pi.api and its subpackages).
     */
    public static String[] sPackageNameArr = {"com.pi.api"};
    /**
     * Plug-ins, every com.pi.plugin_&lt;name&gt; package.
     */
    public static String[] sPackageNameM = {"com.pi.plugin_"};
    /**
     * The zfb plug-in's second package; PluginUtils keeps its classes holding "zhifubao".
     */
    public static String[] sPackageNameZfb = {"com.pi.zhifubao"};

    /**
     * Classes whose name starts with one of packages, sorted by name, and assignable to parent
     * when parent is given. Classes that fail to load are skipped.
     */
    public static ArrayList<Class> getClassByPackageNameOrParentClass(String[] packages, Class parent) {
        // This class's own loader is used for every lookup, so only classes visible to it can
        // load.
        ClassLoader loader = CodeUtils.class.getClassLoader();
        ArrayList<Class> classes = new ArrayList<>();
        for (String name : findClassNames(packages)) {
            try {
                // initialize=false means static initialisers do not run merely because a class was
                // scanned.
                Class<?> cls = Class.forName(name, false, loader);
                // parent != cls keeps the parent type itself out. For example, with parent
                // ILoginPlugin, a plug-in class implementing it is kept, and so are abstract
                // classes and interfaces extending it. With parent null, every match is kept.
                if (parent == null || (parent != cls && parent.isAssignableFrom(cls))) {
                    classes.add(cls);
                }
            } catch (Throwable e) {
                LogUtils.d("skip class " + name + ": " + e);
            }
        }
        return classes;
    }

    /**
     * JSON object of those classes: class name to its public declared methods, each method name
     * to its parameter type names. Overloads keep the last one found, as JSBridge does.
     */
    public static String getJsonByClassAndMethod(String[] packages, Class parent) {
        // TreeMaps sort class names and method names, so the JSON keeps the same key order on
        // every run.
        Map<String, Map<String, List<String>>> result = new TreeMap<>();
        for (Class<?> cls : getClassByPackageNameOrParentClass(packages, parent)) {
            Map<String, List<String>> methods = new TreeMap<>();
            for (Method method : cls.getDeclaredMethods()) {
                // isSynthetic drops methods that do not appear in the source, such as bridge
                // methods, leaving only declared public ones.
                if (!Modifier.isPublic(method.getModifiers()) || method.isSynthetic()) {
                    continue;
                }
                List<String> params = new ArrayList<>();
                for (Class<?> type : method.getParameterTypes()) {
                    params.add(type.getName());
                }
                // put replaces an existing key. For two overloads of one name, whichever
                // getDeclaredMethods returns later wins, and that order is not specified.
                methods.put(method.getName(), params);
            }
            result.put(cls.getName(), methods);
        }
        return JsonUtils.objToJson(result);
    }

    private static Set<String> findClassNames(String[] packages) {
        Set<String> names = new TreeSet<>();
        try {
            Context context = AppUtil.getApp();
            // getPackageCodePath is the installed APK; DexFile lists every class name in it
            // without loading any of them.
            DexFile dex = new DexFile(context.getPackageCodePath());
            Enumeration<String> entries = dex.entries();
            while (entries.hasMoreElements()) {
                addIfMatch(names, entries.nextElement(), packages);
            }
            dex.close();
        } catch (Throwable e) {
            // Any failure here, such as no app context or no dex when running off-device, leaves
            // names empty and falls through to the class-path scan.
            LogUtils.d("no dex to scan: " + e);
        }
        // Only an empty result triggers the fallback; a dex with even one match skips the
        // class-path scan entirely.
        if (names.isEmpty()) {
            for (String pkg : packages) {
                scanClassPath(names, pkg, packages);
            }
        }
        return names;
    }

    private static void addIfMatch(Set<String> names, String className, String[] packages) {
        for (String pkg : packages) {
            // Plain startsWith with no package boundary: "com.pi.plugin_" matches
            // com.pi.plugin_pay.A and any other com.pi.plugin_ package.
            if (className.startsWith(pkg)) {
                names.add(className);
                // Stops at the first matching prefix; the Set would drop a duplicate anyway.
                return;
            }
        }
    }

    /**
     * Walks every class path folder or jar holding the parent package of pkg.
     */
    private static void scanClassPath(Set<String> names, String pkg, String[] packages) {
        // Scans the parent of the prefix, since the prefix may end mid-name. For "com.pi.plugin_"
        // the last dot precedes "plugin_", so dirPath is "com/pi". The whole com.pi tree is
        // walked, and addIfMatch keeps only names with the full prefix. A prefix with no dot gives
        // "", the class-path root.
        int dot = pkg.lastIndexOf('.');
        String dirPath = dot < 0 ? "" : pkg.substring(0, dot).replace('.', '/');
        try {
            Enumeration<URL> urls = CodeUtils.class.getClassLoader().getResources(dirPath);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    // The prefix turns "com/pi" into "com.pi.", so names found under that folder
                    // become full class names, such as com.pi.api.X.
                    scanDir(names, new File(url.toURI()), dirPath.isEmpty() ? "" : dirPath.replace('/', '.') + ".", packages);
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    // Without a cached connection, closing this JarFile cannot close a cached
                    // instance that other code shares.
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            String entry = entries.nextElement().getName();
                            // Jar entry names use '/' and are full paths from the jar root, so the
                            // dirPath prefix limits the walk to the package's folder.
                            if (entry.startsWith(dirPath) && entry.endsWith(".class")) {
                                // 6 is the length of ".class"; slashes become dots to form the
                                // class name.
                                addIfMatch(names, entry.substring(0, entry.length() - 6).replace('/', '.'), packages);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e("class path scan err: " + e.getMessage());
        }
    }

    private static void scanDir(Set<String> names, File dir, String prefix, String[] packages) {
        File[] files = dir.listFiles();
        // listFiles returns null for a non-folder or an I/O error; that folder is then skipped
        // silently.
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                // Each level appends its folder name, so com.pi. plus api gives com.pi.api. for
                // the files inside.
                scanDir(names, file, prefix + name + ".", packages);
            } else if (name.endsWith(".class")) {
                addIfMatch(names, prefix + name.substring(0, name.length() - 6), packages);
            }
        }
    }
}
