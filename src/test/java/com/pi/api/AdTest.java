package com.pi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pi.AppTestBase;
import com.pi.game.BaseGameActivity;
import com.pi.plugin.interfaces.IAdPlugin;
import com.pi.util.PiCallback;
import com.pi.util.PiResult;
import com.pi.util.SPUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Ad through the JS bridge: no ad plug-in in this build, and the ad order from ad_order_url.
 */
public class AdTest extends AppTestBase {

    private static final String ORDER = "[{\"adType\":\"reward\",\"ads\":[\"csj\",\"gdt\"]}]";
    private Page page;
    private HttpServer server;
    private ExecutorService pool;
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile int orderStatus;
    private volatile String orderBody;
    private volatile int orderRequests;

    @Before
    public void setUp() {
        page = new Page(Robolectric.buildActivity(BaseGameActivity.class,
                new Intent().putExtra("loadUrl", "about:blank")).setup().get());
    }

    @After
    public void tearDown() {
        release.countDown();
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
        }
    }

    /** Serves ad_order_url (held until release) and takes any log upload on the same port. */
    private void serve(int status, String body) throws Exception {
        orderStatus = status;
        orderBody = body;
        pool = Executors.newCachedThreadPool();
        server = loopbackServer(18104);
        server.setExecutor(pool);
        server.createContext("/", ex -> {
            byte[] out = new byte[0];
            int code = 200;
            if (ex.getRequestURI().getPath().equals("/ad_order")) {
                orderRequests++;
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                code = orderStatus;
                out = orderBody.getBytes(StandardCharsets.UTF_8);
            }
            ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static class FakeAd implements IAdPlugin {
        private final String mName;
        private int mPriority = 9;

        FakeAd(String name) {
            mName = name;
        }

        @Override
        public void load(PiCallback<Object> cb) {
            cb.on(new PiResult<>(0, null, mName));
        }

        @Override
        public void show(PiCallback<Object> cb) {
        }

        @Override
        public void onClose(PiCallback<String> cb) {
        }

        @Override
        public void offClose() {
        }

        @Override
        public void destroy() {
        }

        @Override
        public int getPriority() {
            return mPriority;
        }

        @Override
        public void setPriority(int priority) {
            mPriority = priority;
        }

        @Override
        public String getName() {
            return mName;
        }
    }

    private static long sorts() {
        return ShadowLog.getLogsForTag("PiApp").stream().filter(l -> l.msg.startsWith("AD-FullScreen sort")).count();
    }

    /**
     * Creates an Ad whose reward list holds gdt then csj before the held ad order answer arrives,
     * lets the answer through and answers which plug-in a reward load goes to first.
     */
    @SuppressWarnings("unchecked")
    private String firstRewardAfterOrder() throws Exception {
        long before = sorts();
        int id = page.init("Ad");
        Object manager = field(((Map<Integer, Object>) field(page.bridge, "objMap")).get(id), "mManager");
        List<IAdPlugin> reward = (List<IAdPlugin>) field(manager, "mAdRewardPlugins");
        reward.add(new FakeAd("gdt"));
        reward.add(new FakeAd("csj"));
        release.countDown();
        idleUntil(() -> sorts() > before);
        return page.call("Ad", id, "load", "[\"reward\"]");
    }

    @Test
    public void everyAdCallAnswersCodeTwoWithoutPlugins() {
        int id = page.init("Ad");
        String failed = "2 [\\\"失败回调\\\"]";
        int n = 100;
        for (String type : new String[]{"splash", "interstitial", "reward", "fullscreen", "banner"}) {
            assertEquals(n++ + " " + failed, page.call("Ad", id, "load", "[\"" + type + "\"]"));
            assertEquals(n++ + " " + failed, page.call("Ad", id, "show", "[\"" + type + "\"]"));
            assertEquals(n++ + " 2 [\\\"No AD plugin\\\"]", page.call("Ad", id, "onClose", "[\"" + type + "\"]"));
            page.bridge.postMessage("Ad", "offClose", id, 0, "[\"" + type + "\"]");
            page.bridge.postMessage("Ad", "destroy", id, 0, "[\"" + type + "\"]");
            assertEquals(n - 100, page.answers.size());
        }
    }

    @Test
    public void adOrderIsFetchedAppliedAndCached() throws Exception {
        SPUtils.setParam("adOrderJsonArray", null);
        serve(200, ORDER);
        assertEquals("100 0 [\\\"csj\\\"]", firstRewardAfterOrder());
        assertEquals(1, orderRequests);
        assertEquals(ORDER, SPUtils.getParam("adOrderJsonArray", null));
    }

    @Test
    public void failedFetchFallsBackToCachedOrder() throws Exception {
        SPUtils.setParam("adOrderJsonArray", ORDER);
        serve(500, "");
        assertEquals("100 0 [\\\"csj\\\"]", firstRewardAfterOrder());
        assertEquals(ORDER, SPUtils.getParam("adOrderJsonArray", null));
    }

    @Test
    public void unreadableOrderKeepsCacheAndAddedOrder() throws Exception {
        SPUtils.setParam("adOrderJsonArray", ORDER);
        serve(200, "not an order");
        assertEquals("100 0 [\\\"gdt\\\"]", firstRewardAfterOrder());
        assertEquals(ORDER, SPUtils.getParam("adOrderJsonArray", null));
    }
}
