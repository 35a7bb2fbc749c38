package com.lansano.stockmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app as Robolectric boots it from the manifest. Its singletons and its port outlive a test in
 * one sandbox, so each test pauses the poll scheduler's rounds and puts both back afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MonitorApp app;
    protected Store store;

    @Before
    public void bootApp() {
        app = (MonitorApp) RuntimeEnvironment.getApplication();
        if (app.engine() != null) app.engine().setPaused(true);
        store = Store.get(app);
    }

    @After
    public void resetApp() throws Exception {
        app.shutdown();
        Store old = (Store) staticField(Store.class, "INSTANCE").get(null);
        if (old != null) old.close();
        for (Class<?> c : new Class<?>[]{Store.class, ImageCache.class, GoodsGallery.class}) {
            staticField(c, c == Store.class ? "INSTANCE" : "instance").set(null, null);
        }
        MonitorApp.bootError = "";
    }

    static Field staticField(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Runs the main looper until the condition holds (background threads post their results there). */
    static void waitFor(BooleanSupplier ok) throws InterruptedException {
        long end = System.nanoTime() + 15_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** One round of the engine, as the scheduler would run it, in a second of its own (rounds stamp by the second). */
    void pollOnce() throws InterruptedException {
        Thread.sleep(1001 - System.currentTimeMillis() % 1000);
        app.engine().setPaused(false);
        app.engine().pollOnce();
        app.engine().setPaused(true);
        // a scheduled tick may have taken the round: wait for it instead
        while (app.engine().isRunning()) Thread.sleep(10);
    }

    /** Points the sites named at the fake shop (each under /<site id>) and turns the others off. */
    JSONObject configFor(FakeServer shop, String... siteIds) throws Exception {
        JSONObject cfg = Config.defaults();
        JSONObject sites = cfg.getJSONObject("sites");
        for (String id : sites.keySet()) sites.getJSONObject(id).put("enabled", false);
        for (String id : siteIds) sites.getJSONObject(id).put("enabled", true).put("base_url", shop.url("/" + id));
        app.config().save(cfg);
        return cfg;
    }

    void watch(String site, String key, String name) throws Exception {
        JSONObject cfg = app.config().load();
        cfg.getJSONObject("notify").getJSONArray("watch_list")
                .put(new JSONObject().put("site", site).put("key", key).put("name", name));
        app.config().save(cfg);
    }

    /** A product the way a fetcher hands it over. */
    static JSONObject product(String pid, String name, boolean inStock, Object qty) throws Exception {
        return new JSONObject().put("pid", pid).put("name", name).put("price", 1500).put("currency", "円")
                .put("url", "https://shop.test/p/" + pid).put("image", "").put("in_stock", inStock)
                .put("stock_text", inStock ? "有货" : "缺货").put("qty", qty).put("tags", new JSONArray());
    }

    /** Stores one site's round, as the last successful one. */
    void seed(String site, JSONObject... items) throws Exception {
        String ts = Alerts.now();
        JSONArray arr = new JSONArray();
        for (JSONObject o : items) arr.put(o);
        store.storeSite(site, arr, ts);
        store.metaSet("last_ok:" + site, ts);
        store.metaSet("status:" + site, "正常");
    }

    static String http(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + LocalServer.PORT + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) in.transferTo(out);
            return code + " " + out.toString("UTF-8");
        }
    }

    /** The first TextView under root showing exactly this text. */
    static TextView text(View root, String s) {
        return find(root, t -> s.contentEquals(t));
    }

    static TextView find(View root, Predicate<CharSequence> ok) {
        if (root instanceof TextView && ok.test(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), ok);
                if (t != null) return t;
            }
        }
        return null;
    }
}
