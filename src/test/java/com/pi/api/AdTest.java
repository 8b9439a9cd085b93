/*
 * Tests the Ad bridge API on the game screen and the ad order it fetches. A loopback HttpServer on
 * port 18104 answers /ad_order, but each answer is held on the release latch, so a test can change
 * the Ad's reward list or make calls before the order is applied. Every other path gets an empty
 * 200. rewardAdWithGdt reaches into the Ad object by reflection, adds a GdtAd after the cxx
 * plug-in, releases the order and waits for a new sort log line. Each order test first sets the
 * cached order, which SPUtils keeps under adOrderJsonArray.
 */
package com.pi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.pi.plugin.interfaces.IAdPlugin;
import com.pi.plugin_ad_cxx.AdRewardPlugin;
import com.pi.util.PiCallback;
import com.pi.util.PiResult;
import com.pi.util.SPUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

/**
 * Ad through the JS bridge over the cxx ad plug-in stand-in, and the ad order from ad_order_url.
 */
public class AdTest extends ApiTestBase {

    /**
     * The reward order lists gdt before cxx. Applying it moves GdtAd ahead of cxx, so a reward
     * load then answers "gdt".
     */
    private static final String ORDER = "[{\"adType\":\"reward\",\"ads\":[\"gdt\",\"cxx\"]}]";
    private HttpServer server;
    private ExecutorService pool;
    /**
     * The latch is counted down once. tearDown also counts it down, so a handler still waiting
     * returns instead of sitting out its 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The handler threads read these fields and the test thread reads them back, hence volatile.
     */
    private volatile int orderStatus;
    private volatile String orderBody;
    private volatile int orderRequests;

    @Before
    public void setUp() {
        startGame();
    }

    @After
    public void tearDown() {
        // The latch is released before the server stops, so a held /ad_order handler can finish
        // its exchange.
        release.countDown();
        // The server is null when a test never called serve.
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
                    // Waits at most 10 seconds and then answers in any case.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                code = orderStatus;
                out = orderBody.getBytes(StandardCharsets.UTF_8);
            }
            // HttpServer takes -1 for a response with no body. An empty body, as in the 500 case,
            // therefore sends none.
            ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
    }

    /**
     * getDeclaredField sees only fields declared on the object's own class, not fields it
     * inherits.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * A reward ad of the gdt network: the cxx stand-in under another name, whose load and show
     * answer that name.
     */
    private static class GdtAd extends AdRewardPlugin {
        @Override
        public void load(PiCallback<Object> cb) {
            // Answers code 0 with its own name as the value, so the load answer shows which
            // plug-in served it.
            cb.on(new PiResult<>(0, null, getName()));
        }

        @Override
        public void show(PiCallback<Object> cb) {
            cb.on(new PiResult<>(0, null, getName()));
        }

        @Override
        public String getName() {
            return "gdt";
        }
    }

    private static long sorts() {
        // Each time the Ad applies an order, whether fetched or cached, it logs one sort line. The
        // count therefore tells when an order has taken effect.
        return ShadowLog.getLogsForTag("PiApp").stream().filter(l -> l.msg.startsWith("AD-FullScreen sort")).count();
    }

    /**
     * Creates an Ad whose reward list holds the cxx stand-in then gdt while the ad order answer is
     * held, runs the given calls, then lets the answer through and waits until it is applied.
     */
    @SuppressWarnings("unchecked")
    private int rewardAdWithGdt(IntConsumer beforeOrder) throws Exception {
        long before = sorts();
        int id = page.init("Ad");
        // objMap maps the init id to the API object, and its mManager holds the plug-in lists.
        Object manager = field(((Map<Integer, Object>) field(page.bridge, "objMap")).get(id), "mManager");
        List<IAdPlugin> reward = (List<IAdPlugin>) field(manager, "mAdRewardPlugins");
        // Before any order arrives, cxx is first in the reward list.
        assertEquals("cxx", reward.get(0).getName());
        reward.add(new GdtAd());
        beforeOrder.accept(id);
        release.countDown();
        // Waits until the sort count grows past the count taken before init, which means this Ad's
        // order has been applied.
        idleUntil(() -> sorts() > before);
        return id;
    }

    /** The first reward load's answer after the order arrived: gdt answers its name, cxx none. */
    private String firstRewardAfterOrder() throws Exception {
        // Answers have the form "callBackId code json". For example, "100 0 [\"gdt\"]" means GdtAd
        // was sorted first, while "100 0 []" means cxx answered.
        return page.call("Ad", rewardAdWithGdt(id -> { }), "load", "[\"reward\"]");
    }

    @Test
    public void adsLoadShowAndCloseThroughTheStandIn() {
        int id = page.init("Ad");
        for (String type : new String[]{"splash", "interstitial", "reward", "fullscreen"}) {
            // Every supported type loads with code 0.
            assertEquals(0, code(page.call("Ad", id, "load", "[\"" + type + "\"]")));
        }
        // onClose registers callback 7. Closing the shown reward ad then answers "7 0
        // [\"complete\"]" exactly once, and after that no close button remains.
        post("Ad", id, "onClose", 7, "[\"reward\"]");
        assertEquals(0, code(page.call("Ad", id, "show", "[\"reward\"]")));
        page.answers.clear();
        assertEquals("reward ad", closeAd(game));
        assertEquals(List.of("7 0 [\\\"complete\\\"]"), page.answers);
        assertNull(adCloseButton(game));

        page.answers.clear();
        // After offClose, the close answers nothing, so only the show answer is collected.
        post("Ad", id, "offClose", 0, "[\"reward\"]");
        page.call("Ad", id, "show", "[\"reward\"]");
        closeAd(game);
        assertEquals("no close answer after offClose", 1, page.answers.size());
        // A shown fullscreen ad leaves its close button up until destroy removes it.
        page.call("Ad", id, "show", "[\"fullscreen\"]");
        assertNotNull(adCloseButton(game));
        post("Ad", id, "destroy", 0, "[\"fullscreen\"]");
        assertNull(adCloseButton(game));

        page.answers.clear();
        // banner has no plug-in. load and show fail with code 2, and onClose names the missing
        // plug-in.
        assertEquals("100 2 [\\\"失败回调\\\"]", page.call("Ad", id, "load", "[\"banner\"]"));
        assertEquals("101 2 [\\\"失败回调\\\"]", page.call("Ad", id, "show", "[\"banner\"]"));
        assertEquals("102 2 [\\\"No AD plugin\\\"]", page.call("Ad", id, "onClose", "[\"banner\"]"));
    }

    @Test
    public void adOrderIsFetchedAppliedAndCached() throws Exception {
        // Clearing the cache makes the applied order come from the fetch alone.
        SPUtils.setParam("adOrderJsonArray", null);
        serve(200, ORDER);
        assertEquals("100 0 [\\\"gdt\\\"]", firstRewardAfterOrder());
        assertEquals(1, orderRequests);
        assertEquals(ORDER, SPUtils.getParam("adOrderJsonArray", null));
    }

    @Test
    public void orderArrivingAfterLoadShowsTheLoadedAd() throws Exception {
        SPUtils.setParam("adOrderJsonArray", null);
        serve(200, ORDER);
        // A load made while the order is still held answers "[]" from cxx. A show made after the
        // order is applied still shows that loaded ad, so closeAd finds "reward ad".
        int id = rewardAdWithGdt(ad -> assertEquals("100 0 []", page.call("Ad", ad, "load", "[\"reward\"]")));
        assertEquals("101 0 []", page.call("Ad", id, "show", "[\"reward\"]"));
        assertEquals("reward ad", closeAd(game));
    }

    @Test
    public void failedFetchFallsBackToCachedOrder() throws Exception {
        SPUtils.setParam("adOrderJsonArray", ORDER);
        // A 500 fails the fetch, so the cached ORDER is applied and stays in place.
        serve(500, "");
        assertEquals("100 0 [\\\"gdt\\\"]", firstRewardAfterOrder());
        assertEquals(ORDER, SPUtils.getParam("adOrderJsonArray", null));
    }

    @Test
    public void unreadableOrderKeepsCacheAndAddedOrder() throws Exception {
        SPUtils.setParam("adOrderJsonArray", ORDER);
        // A body that is not an order leaves the cache untouched. The reward list keeps the order
        // the test built, cxx then gdt, so cxx answers "[]".
        serve(200, "not an order");
        assertEquals("100 0 []", firstRewardAfterOrder());
        assertEquals(ORDER, SPUtils.getParam("adOrderJsonArray", null));
    }
}
