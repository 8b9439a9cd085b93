/*
 * Robolectric tests of the app's start through the hook applications. The default run uses the
 * application class that the manifest names, which is checked to be a TrueApplicationQianYou; one
 * test switches to TrueApplication. A loopback HTTP server, started once for the class, collects
 * the log batches that the app posts. find matches a batch by its message and by the process id
 * taken from AppUtil.getInitTime. assertAppStarted checks the results shared by both starts and
 * then clears the plug-in records, so the next app start in the same JVM has to rebuild them.
 */
package com.pi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.obmebex.sdkall.sdk.activity.RequestInctence;
import com.pi.other.PiLog;
import com.pi.plugin_manager.utils.PluginUtils;
import com.pi.plugin_qianyou.QianyouApplication;
import com.pi.util.AppUtil;
import com.pi.util.FileIOUtils;
import com.pi.util.PathUtils;
import com.pi.util.SPUtils;
import com.pi.webview_app.app.AppApplication;
import com.pi.webview_app.app.TrueApplication;
import com.pi.webview_app.app.TrueApplicationQianYou;
import com.pi.webview_app.app.hookapp.HookApplication;
import com.pi.webview_app.crash.CrashHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Issue 5: the app start through the hook applications, the run config, the plug-in start, the
 * current-activity record, the log upload and the crash handler.
 */
public class AppStartTest extends AppTestBase {
    /**
     * A CopyOnWriteArrayList, because the server's handler thread adds batches while the test
     * thread walks them in find.
     */
    private static final List<JSONObject> sBatches = new CopyOnWriteArrayList<>();
    private static HttpServer sLogServer;

    /**
     * The log service on run_config.json's key4104 runs before each app is created.
     */
    @BeforeClass
    public static void startLogService() throws Exception {
        // The port and path both come from this URL, which must equal the key4104 value that
        // assertAppStarted checks the app reads.
        sLogServer = startLogServer("http://127.0.0.1:18104/logs", sBatches);
    }

    @AfterClass
    public static void stopLogService() {
        // stop(0) closes at once without waiting for open exchanges; the port may stay held
        // briefly, which loopbackServer allows for by retrying.
        sLogServer.stop(0);
    }

    @Test
    public void qianyouBuildStartsAppAndUploadsLogs() throws Exception {
        // There is no @Config here, so this is the application class that the manifest declares.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof TrueApplicationQianYou);
        // the QY stand-in's app-level setup got the real app (the app is itself the QY application)
        assertSame(app, RequestInctence.getInstance().getAppContext());
        assertAppStarted(app);

        // the first entries of the start, sent before any activity
        String processId = String.valueOf(AppUtil.getInitTime());
        // Each app start has its own init time, so batches from earlier starts in this JVM do not
        // match. The upload is asynchronous, so the main looper is run until the batch arrives,
        // for at most ten seconds.
        idleUntil(() -> find(processId, "Application progress: Application init") != null);
        JSONObject batch = find(processId, "Application progress: Application init");
        // __source__ joins the package name, the channel and the version name with hyphens.
        assertEquals(app.getPackageName() + "-qianyou-" + AppUtil.getAppVersionName(),
                batch.getString("__source__"));
        assertEquals("info", batch.getJSONArray("__logs__").getJSONObject(0).getString("level"));
        assertNotNull(find(processId, "android-Application-progress"));
    }

    @Test
    @Config(application = TrueApplication.class)
    public void genericBuildAddsQianyouApplicationByName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof TrueApplication);
        // Reads HookApplication's private AppConfig, then its delegate list, by reflection to
        // check the delegates' classes and their order.
        Object config = field(HookApplication.class, "mConfig").get(app);
        List<?> delegates = (List<?>) field(config.getClass(), "mApplications").get(config);
        List<Class<?>> order = new ArrayList<>();
        for (Object d : delegates) {
            order.add(d.getClass());
        }
        // Exactly two delegates, with AppApplication first.
        assertEquals(List.of(AppApplication.class, QianyouApplication.class), order);
        // QianyouApplication as a delegate ran its setup, handing on the real app
        assertSame(app, RequestInctence.getInstance().getAppContext());
        assertAppStarted(app);
    }

    @Test
    public void logCreateTimeIsUtcInAnyZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Logs while the default zone is UTC+8, so a stamp written in local wall time but marked
        // as UTC would be eight hours off.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            PiLog.piInfo("t4 create time");
        } finally {
            // The zone is restored even if logging throws, so later tests see the JVM's own zone.
            TimeZone.setDefault(zone);
        }
        String processId = String.valueOf(AppUtil.getInitTime());
        idleUntil(() -> find(processId, "t4 create time") != null);
        String created = find(processId, "t4 create time").getJSONArray("__logs__").getJSONObject(0)
                .getString("create_time");
        // OffsetDateTime.parse needs an ISO-8601 stamp with an offset, so the test also fails if
        // create_time lacks one; five minutes allows for upload delay.
        Duration off = Duration.between(OffsetDateTime.parse(created).toInstant(), Instant.now());
        assertTrue(created, off.abs().toMinutes() < 5);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void appUpdateEmptiesInternalFolderButData() throws Exception {
        // key1949 names a new box version: the update from 0.9.0 empties the app's folders
        File internal = new File(PathUtils.getInternalAppDataPath());
        // Per the test name, the cache file is expected to go, while the engine under data stays.
        File cache = new File(internal, "cache/t14.tmp");
        File engine = new File(internal, "data/bin/1.0.0/libapp_start.so");
        for (File file : new File[]{cache, engine}) {
            file.getParentFile().mkdirs();
            // createNewFile returns false when the file is left over from an earlier run, so
            // exists covers that case.
            assertTrue(file.createNewFile() || file.exists());
        }
        // sRunConfigMap is AppUtil's static run config; changing the map in place makes
        // resetSetting see the new key1949.
        Map<String, String> config = (Map<String, String>) field(AppUtil.class, "sRunConfigMap").get(null);
        config.put("key1949", "1.0.0");
        try {
            // The preferences are set as an older install would have left them, before
            // resetSetting reads them.
            SPUtils.setParam("versionName", "0.9.0");
            SPUtils.setParam("sandboxVersion", "0.0.0");
            AppUtil.resetSetting();
        } finally {
            // key1949 is put back to 0.0.0 even if resetSetting throws, so later tests start from
            // that value.
            config.put("key1949", "0.0.0");
        }
        assertFalse(internal.getPath(), cache.exists());
        // The engine file under data/bin survives, which shows the data folder is kept while the
        // cache is emptied.
        assertTrue(engine.exists());
    }

    @Test
    public void crashHandlerRecordsToFileAndHandsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Object> handedOn = new ArrayList<>();
        // A recording handler is installed first, so that init captures it as the handler to hand
        // on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            handedOn.add(t);
            handedOn.add(e);
        });
        try {
            CrashHandler.getInstance().init(app);
            assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
            Thread thread = new Thread("t1-crashing-thread");
            RuntimeException boom = new IllegalStateException("t1 boom");
            // Called directly instead of throwing on the thread, which is never started, so
            // nothing ends the test JVM and the check runs synchronously.
            CrashHandler.getInstance().uncaughtException(thread, boom);

            // The test expects PathUtils' external app data path to be the folder that
            // CrashHandler derives from the parent of getExternalFilesDir.
            File[] files = new File(PathUtils.getExternalAppDataPath(), "crash").listFiles();
            assertNotNull(files);
            assertEquals(1, files.length);
            String text = FileIOUtils.readFile2String(files[0]);
            assertTrue(text, text.contains("Thread: t1-crashing-thread"));
            assertTrue(text, text.contains("IllegalStateException: t1 boom"));
            // The same thread and the same throwable reached the earlier handler, in that order.
            assertEquals(List.of(thread, boom), handedOn);
        } finally {
            // Cleared so that CrashHandler does not stay the default handler for later tests.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    /**
     * AppApplication.onCreate ran to its end in the main process for this app.
     */
    private static void assertAppStarted(Application app) throws Exception {
        // isMainProcess must hold, because the checks below concern what the start does in the
        // main process.
        assertTrue(AppApplication.isMainProcess(app));
        // AppUtil.initApp got the AppApplication delegate, which reaches the real app
        assertTrue(AppUtil.getApp() instanceof AppApplication);
        assertSame(app, AppUtil.getApp().getApplicationContext());
        assertEquals("qianyou", AppUtil.getConfig("channel"));
        assertEquals("http://127.0.0.1:18104/logs", AppUtil.getConfig("key4104"));
        // resetSetting stored the version in this app's fresh preferences
        assertEquals(AppUtil.getAppVersionName(), SPUtils.getParam("versionName", "none"));
        // PluginInit: the qianyou plug-ins were found and its InitPlugin made the SdkInstance
        for (String name : new String[]{"InitPlugin", "LoginPlugin", "PayPlugin", "UploadPlugin"}) {
            assertTrue(name, PluginUtils.pluginList.contains("com.pi.plugin_qianyou." + name));
        }
        Field sdk = field(Class.forName("com.pi.plugin_qianyou.SdkInstance"), "sSdkInstance");
        assertNotNull(sdk.get(null));
        // Forget them, so that the next app start in this JVM must find them again.
        PluginUtils.pluginList.clear();
        sdk.set(null, null);

        // the delegate's activity callbacks are called through the real app
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(first, AppUtil.getCurrentActivity());
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(second, AppUtil.getCurrentActivity());
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on cls itself, which is why callers pass
        // HookApplication.class rather than the app's own class.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * The batch of this app start (its process id) that holds the message.
     */
    private static JSONObject find(String processId, String message) {
        for (JSONObject batch : sBatches) {
            // optJSONArray gives null when __logs__ is missing, and + "" turns that into the text
            // null, which matches no message; the array's JSON text is then searched as a string.
            String logs = batch.optJSONArray("__logs__") + "";
            // Matching the quoted process_id entry ties the batch to this app start, not just to
            // the message.
            if (logs.contains(message) && logs.contains("\"process_id\":\"" + processId + "\"")) {
                return batch;
            }
        }
        return null;
    }

    /**
     * A log service on the loopback address that keeps each posted batch whole.
     */
    private static HttpServer startLogServer(String url, List<JSONObject> batches) throws Exception {
        URI uri = URI.create(url);
        HttpServer server = loopbackServer(uri.getPort());
        server.createContext(uri.getPath(), exchange -> {
            try {
                // The body is read whole as UTF-8 and kept as a single JSON object.
                batches.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)));
            } catch (Exception e) {
                // a batch that is no JSON object is not kept
            }
            // Status 200 with length -1 sends no body; the app gets this answer whether or not its
            // body parsed.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
