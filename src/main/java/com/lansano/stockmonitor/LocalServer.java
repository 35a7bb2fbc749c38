/*
 * Runs a local HTTP server on a fixed port. MiniHttp hands each request to handle, which sends GET
 * paths to bundled assets, cached images, JSON snapshots and a CSV export, and sends POST paths to
 * actions that edit the stored config, start a poll or send a test notification. Config reads and
 * writes go through Config, product data and per-site metadata come from Store, and schedule state
 * comes from PollEngine. state() builds the main JSON snapshot, and exportCsv reuses its product
 * list, so both apply the same filters. start must run before any request can arrive, and stop
 * acts only if start has created the server.
 */
package com.lansano.stockmonitor;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** /api/* 路由。 */
public final class LocalServer {

    /**
     * Fixed listening port, also reported back to clients in the state snapshot.
     */
    public static final int PORT = 8899;
    private final Context ctx;
    private final Config config;
    private final Store store;
    private final PollEngine engine;
    private final Notifier notifier;
    /**
     * Time in milliseconds of the last accepted /api/refresh; it starts at 0 so the first request
     * is never throttled, and it is volatile so the value written for one request is visible when
     * the next one is handled.
     */
    private volatile long lastApiRefresh = 0;

    private MiniHttp server;

    public LocalServer(Context ctx, PollEngine engine) {
        // The application context is kept for asset and image-cache access, while the helpers
        // below receive the caller's context directly.
        this.ctx = ctx.getApplicationContext();
        this.config = new Config(ctx);
        this.store = Store.get(ctx);
        this.engine = engine;
        this.notifier = new Notifier(ctx);
    }

    public void start() throws IOException {
        // handle becomes the request callback; server stays null until this runs, which is what
        // stop checks.
        server = new MiniHttp(PORT, this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop();
    }

    /**
     * Every JSON reply here goes out with status 200, including unknown routes and caught
     * exceptions, which instead carry an error key, so clients must inspect the body rather than
     * the status.
     */
    private void handle(MiniHttp.Request req, MiniHttp.Response res) {
        try {
            String path = req.path;
            String method = req.method;
            JSONObject body = new JSONObject();
            // A missing or unparsable body leaves an empty object, so the POST handlers fall back
            // to their opt* defaults instead of failing.
            if (!req.body.isEmpty()) try { body = new JSONObject(req.body); } catch (Exception ignored) {}

            if (method.equals("GET")) {
                if (path.equals("/") || path.equals("/index.html")) {
                    res.send(200, readAsset("index.html"), "text/html; charset=utf-8");
                } else if (path.equals("/shop.html")) {
                    res.send(200, readAsset("shop.html"), "text/html; charset=utf-8");
                } else if (path.equals("/app.ico")) {
                    res.send(200, readAssetBytes("app.ico"), "image/x-icon");
                } else if (path.equals("/img")) {
                    String key = param(req.rawQuery, "k", "");
                    String u = param(req.rawQuery, "u", "");
                    // A missing or non-numeric w stays 0.
                    int w = 0; try { w = Integer.parseInt(param(req.rawQuery, "w", "0")); } catch (Exception ignored) {}
                    // For example, w=16 or w=400 both become 0, while w=32 and w=320 pass through
                    // unchanged.
                    if (w < 32 || w > 320) w = 0; // 超出有效范围则不缩放
                    ImageCache.get(ctx).serve(res, key, u, w);
                } else if (path.equals("/api/state")) {
                    json(res, state());
                } else if (path.equals("/api/config")) {
                    json(res, config.load());
                } else if (path.equals("/api/site_order")) {
                    // Site ordering is not stored: GET always returns an empty order and the POST
                    // route only acknowledges.
                    json(res, new JSONObject().put("order", new JSONArray()));
                } else if (path.equals("/api/notify/history")) {
                    json(res, new JSONObject().put("items", notifier.history()));
                } else if (path.equals("/api/version")) {
                    json(res, new JSONObject().put("app", "haitao-monitor-android").put("version", "1.0")
                            .put("tray", false).put("frozen", true));
                } else if (path.equals("/api/export.csv")) {
                    res.send(200, exportCsv(), "text/csv; charset=utf-8");
                } else {
                    json(res, new JSONObject().put("error", "not found"));
                }
                // Returning here keeps a GET from reaching the POST routing or the final not-found
                // reply.
                return;
            }
            if (method.equals("POST")) {
                switch (path) {
                    case "/api/refresh": {
                        // 限流：15 秒内只响应第一次
                        long nowMs = System.currentTimeMillis();
                        // For example, with the last accepted call at 100000 ms, a call at 110000
                        // is throttled and one at 115000 is accepted; throttled calls do not move
                        // the window forward.
                        if (nowMs - lastApiRefresh < 15000) {
                            json(res, new JSONObject().put("ok", true).put("throttled", true));
                            break;
                        }
                        lastApiRefresh = nowMs;
                        // The poll runs on its own thread so the reply is sent at once; the
                        // response does not wait for or report poll results.
                        new Thread(engine::pollOnce).start();
                        json(res, new JSONObject().put("ok", true));
                        break;
                    }
                    case "/api/config": {
                        // 合并：notify 按子键合并，其余键直接覆盖
                        JSONObject cur = config.load();
                        Iterator<String> it = body.keys();
                        while (it.hasNext()) {
                            String k = it.next();
                            if ("notify".equals(k)) {
                                JSONObject a = cur.optJSONObject("notify");
                                JSONObject b = body.optJSONObject("notify");
                                // When either the stored or the incoming notify is not an object,
                                // control falls through to the plain put below and the incoming
                                // value replaces the old one whole. Stored {a:1,b:2} merged with
                                // incoming {b:3} gives {a:1,b:3}.
                                if (a != null && b != null) {
                                    Iterator<String> it2 = b.keys();
                                    while (it2.hasNext()) { String kk = it2.next(); a.put(kk, b.opt(kk)); }
                                    cur.put("notify", a);
                                    continue;
                                }
                            }
                            cur.put(k, body.opt(k));
                        }
                        // Every key in the body is saved, including keys the config did not have
                        // before.
                        config.save(cur);
                        json(res, new JSONObject().put("ok", true));
                        break;
                    }
                    case "/api/site_order":
                        json(res, new JSONObject().put("ok", true));
                        break;
                    // Builds a new list next from watch_list: remove copies every entry that does
                    // not match, clear leaves it empty, and any other op (add by default) copies
                    // all entries and then appends one unless it matches an existing entry.
                    case "/api/notify/watch": {
                        JSONObject cfg = config.load();
                        JSONObject notify = cfg.optJSONObject("notify");
                        if (notify == null) { notify = new JSONObject(); cfg.put("notify", notify); }
                        JSONArray wl = notify.optJSONArray("watch_list");
                        if (wl == null) wl = new JSONArray();
                        String op = body.optString("op", "add");
                        String site = body.optString("site", "").trim();
                        String key = body.optString("key", "").trim();
                        String name = body.optString("name", "").trim();
                        JSONArray next = new JSONArray();
                        if ("remove".equals(op)) {
                            for (int i = 0; i < wl.length(); i++) {
                                JSONObject x = wl.optJSONObject(i);
                                // Matching uses key when the request gives one, otherwise name and
                                // site together; for example, key '' with name 'A' and site 's1'
                                // removes only entries whose name is A and whose site is s1.
                                boolean m = key.isEmpty()
                                        ? (x.optString("name", "").equals(name) && x.optString("site", "").equals(site))
                                        : x.optString("key", "").equals(key);
                                if (!m) next.put(x);
                            }
                        } else if ("clear".equals(op)) {
                            // 全部清空
                        } else {
                            for (int i = 0; i < wl.length(); i++) next.put(wl.opt(i));
                            boolean dup = false;
                            for (int i = 0; i < next.length(); i++) {
                                JSONObject x = next.optJSONObject(i);
                                boolean m = key.isEmpty()
                                        ? (x.optString("name", "").equals(name) && x.optString("site", "").equals(site))
                                        : x.optString("key", "").equals(key);
                                if (m) { dup = true; break; }
                            }
                            // A request whose name and key are both blank adds nothing but still
                            // saves and echoes the list.
                            if (!dup && (!name.isEmpty() || !key.isEmpty())) {
                                next.put(new JSONObject().put("site", site).put("key", key).put("name", name));
                            }
                        }
                        // A notify object created above is already attached to cfg, so saving cfg
                        // persists the new list in both cases.
                        notify.put("watch_list", next);
                        config.save(cfg);
                        json(res, new JSONObject().put("ok", true).put("watch_list", next)
                                .put("count", next.length()));
                        break;
                    }
                    // Uses the first watch-list entry's name as the test product, falling back to
                    // a fixed sample name when the list is absent or empty or that name is blank.
                    case "/api/notify/test": {
                        JSONObject cfg = config.load();
                        JSONObject notify = cfg.optJSONObject("notify");
                        JSONArray wl = notify == null ? null : notify.optJSONArray("watch_list");
                        String name = "";
                        if (wl != null && wl.length() > 0) {
                            JSONObject w0 = wl.optJSONObject(0);
                            if (w0 != null) name = w0.optString("name", "");
                        }
                        if (name.isEmpty()) name = "测试商品（樱花）";
                        notifier.notifyTest(name);
                        // The reply flags are fixed values; only name varies per call.
                        json(res, new JSONObject().put("ok", true).put("desktop", true).put("push", false)
                                .put("name", name).put("msg", "测试通知已发出，请查看手机通知栏"));
                        break;
                    }
                    case "/api/notify/history/clear":
                        json(res, new JSONObject().put("ok", notifier.clearHistory()));
                        break;
                    // Toggles key in hidden_keys: hide defaults to true and adds the key at most
                    // once, while hide=false removes every copy. Without a key the config is left
                    // untouched but the reply is still ok.
                    case "/api/hide": {
                        if (body.has("key")) {
                            JSONObject cfg = config.load();
                            JSONArray hid = cfg.optJSONArray("hidden_keys");
                            String key = body.optString("key", "");
                            if (body.optBoolean("hide", true)) {
                                if (!contains(hid, key)) hid.put(key);
                            } else {
                                remove(hid, key);
                            }
                            config.save(cfg);
                        }
                        json(res, new JSONObject().put("ok", true));
                        break;
                    }
                    default:
                        json(res, new JSONObject().put("error", "not found"));
                }
                return;
            }
            // Methods other than GET and POST get the not-found reply.
            json(res, new JSONObject().put("error", "not found"));
        } catch (Exception e) {
            // The error text is the exception's string form; if sending that also fails, nothing
            // more is written for this request here.
            try { json(res, new JSONObject().put("error", String.valueOf(e))); } catch (Exception ignored) {}
        }
    }

    private static void json(MiniHttp.Response res, JSONObject o) throws IOException {
        res.send(200, o.toString(), "application/json; charset=utf-8");
    }

    /**
     * Returns the URL-decoded value of the first pair called name; pairs without '=' are skipped,
     * and a decode failure returns the raw value. For q 'k=a%20b&w=64', name k gives 'a b' and
     * name u gives def.
     */
    private static String param(String q, String name, String def) {
        if (q == null || q.isEmpty()) return def;
        for (String p : q.split("&")) {
            int i = p.indexOf('=');
            if (i < 0) continue;
            if (p.substring(0, i).equals(name)) {
                String v = p.substring(i + 1);
                try { return URLDecoder.decode(v, "UTF-8"); } catch (Exception e) { return v; }
            }
        }
        return def;
    }

    /**
     * Compares through optString, so non-string entries are matched by their string form.
     */
    private static boolean contains(JSONArray a, String k) {
        for (int i = 0; i < a.length(); i++) if (k.equals(a.optString(i))) return true;
        return false;
    }

    private static void remove(JSONArray a, String k) {
        // Walks backwards so that removing an entry does not shift indexes still to be checked,
        // which lets every copy of k be removed.
        for (int i = a.length() - 1; i >= 0; i--) if (k.equals(a.optString(i))) a.remove(i);
    }

    /** /api/state：已配置站点的可用商品（过滤隐藏）+ 统计 + 事件流。 */
    public JSONObject state() {
        // Any exception while building yields an empty object rather than a partial snapshot.
        try {
            JSONObject cfg = config.load();
            JSONObject st = new JSONObject();
            st.put("generated", Alerts.now());
            JSONObject sched = cfg.optJSONObject("schedule");
            st.put("interval", sched.optInt("interval_seconds", 180));
            st.put("poll_seq", engine.pollSeq());
            // sleeping is derived from the text nextAt returns, by testing it for the
            // out-of-window prefix.
            boolean sleeping = engine.nextAt().startsWith("检测时段外");
            st.put("slot", sleeping ? "" : "主时段");
            st.put("sleeping", sleeping);
            st.put("schedule", cfg.optJSONObject("schedule"));
            st.put("running", false);
            st.put("service", true);
            st.put("paused", engine.isPaused());
            st.put("next_at", engine.nextAt());
            st.put("lan_ip", "127.0.0.1");
            st.put("port", PORT);
            st.put("version", "1.0");
            st.put("app", "haitao-monitor-android");
            st.put("tray", false);
            st.put("wan_enabled", false);
            st.put("wan_mode", "off");
            st.put("wan_url", "");
            st.put("wan_message", "手机端未启用");
            st.put("show_status_bar", false);
            st.put("autostart", false);

            JSONArray all = store.allProducts();
            // Cutoff 24 hours back, kept as text in a fixed-width pattern so that string compareTo
            // orders times correctly against highlight values.
            String since24 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .format(new Date(System.currentTimeMillis() - 86400 * 1000L));
            Map<String, String> hi = store.allHighlights();
            JSONObject sitesObj = cfg.optJSONObject("sites");
            if (sitesObj == null) sitesObj = new JSONObject();
            // Metadata is read once per configured site, and cnt and in start at 0, so a
            // configured site with no current products still reports zeros.
            Map<String, String> lastOk = new HashMap<>(), status = new HashMap<>(), error = new HashMap<>();
            Map<String, Integer> cnt = new HashMap<>(), in = new HashMap<>();
            Iterator<String> sit = sitesObj.keys();
            while (sit.hasNext()) {
                String sid = sit.next();
                lastOk.put(sid, store.metaGet("last_ok:" + sid, ""));
                status.put(sid, store.metaGet("status:" + sid, "待运行"));
                error.put(sid, store.metaGet("error:" + sid, ""));
                cnt.put(sid, 0); in.put(sid, 0);
            }

            JSONArray products = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject p = all.getJSONObject(i);
                String sid = p.optString("site", "");
                // A product whose site is not configured gets an empty last_ok, so it passes the
                // filter below only if its own updated is empty too.
                String lo = lastOk.get(sid); if (lo == null) lo = "";
                // 只展示并计数 updated 与该站 last_ok 相同的商品（最近一轮采集的结果）
                if (!p.optString("updated", "").equals(lo)) continue;
                // Counting happens before the hidden check, so a site's count and in_stock include
                // hidden products that do not appear in products.
                cnt.put(sid, (cnt.get(sid) == null ? 0 : cnt.get(sid)) + 1);
                if (p.optInt("in_stock", 0) != 0) in.put(sid, (in.get(sid) == null ? 0 : in.get(sid)) + 1);
                String key = p.optString("key", "");
                if (contains(cfg.optJSONArray("hidden_keys"), key)) continue;
                JSONObject item = new JSONObject();
                item.put("key", key).put("site", p.optString("site", "")).put("name", p.optString("name", ""))
                        .put("desc", p.optString("desc", "")).put("sub", p.optString("sub", ""));
                // tags is stored as JSON text; text that does not parse becomes an empty array.
                try { item.put("tags", new JSONArray(p.optString("tags", "[]"))); } catch (Exception e) { item.put("tags", new JSONArray()); }
                // restock is true only when the product's highlight time is later than since24 and
                // the product is in stock now.
                item.put("price", p.optDouble("price", 0)).put("currency", p.optString("currency", ""))
                        .put("url", p.optString("url", "")).put("image", p.optString("image", ""))
                        .put("in_stock", p.optInt("in_stock", 0) != 0).put("stock_text", p.optString("stock_text", ""))
                        .put("hot", p.optInt("hot", 0) != 0).put("updated", p.optString("updated", ""))
                        .put("changed", p.optString("changed", ""))
                        .put("restock", hi.get(key) != null && hi.get(key).compareTo(since24) > 0
                                && p.optInt("in_stock", 0) != 0);
                products.put(item);
            }
            st.put("products", products);
            JSONArray sites = new JSONArray();
            Iterator<String> it2 = sitesObj.keys();
            while (it2.hasNext()) {
                String sid = it2.next();
                // Site entries follow the config's sites keys; a site without an object config
                // falls back to its id as its name.
                JSONObject sc = sitesObj.optJSONObject(sid); if (sc == null) sc = new JSONObject();
                Integer c = cnt.get(sid), inCount = in.get(sid);
                String lo = lastOk.get(sid), sst = status.get(sid), err = error.get(sid);
                sites.put(new JSONObject().put("id", sid).put("name", sc.optString("name", sid))
                        .put("last_ok", lo == null ? "" : lo).put("status", sst == null ? "待运行" : sst)
                        .put("error", err == null ? "" : err).put("count", c == null ? 0 : c).put("in_stock", inCount == null ? 0 : inCount));
            }
            st.put("sites", sites);
            // Totals count only the visible products in products, so unlike the per-site counts
            // they leave hidden items out.
            int total = products.length(), instock = 0, re24 = 0;
            for (int i = 0; i < products.length(); i++) {
                JSONObject p = products.getJSONObject(i);
                if (p.optBoolean("in_stock", false)) instock++;
                if (p.optBoolean("restock", false)) re24++;
            }
            JSONObject stats = new JSONObject();
            stats.put("total", total).put("in_stock", instock).put("out_stock", total - instock).put("restock24h", re24);
            st.put("stats", stats);
            st.put("events", store.recentEvents(60));
            return st;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Builds the CSV from the same filtered product list as /api/state, so hidden and stale
     * products are omitted; text fields are quoted through csv, and site ids are replaced by
     * configured names where present.
     */
    private String exportCsv() {
        StringBuilder sb = new StringBuilder("站点,商品,价格(円),库存状态,有货,更新时间,链接\n");
        JSONArray ps = state().optJSONArray("products");
        JSONObject cfg = config.load();
        for (int i = 0; i < ps.length(); i++) {
            JSONObject p = ps.optJSONObject(i);
            String site = p.optString("site", "");
            String sn = site;
            // A config without a sites object makes getJSONObject throw; the catch keeps the raw
            // site id.
            try { JSONObject sc = cfg.getJSONObject("sites").optJSONObject(site); if (sc != null) sn = sc.optString("name", site); } catch (Exception ignored) {}
            sb.append(csv(sn)).append(',').append(csv(p.optString("name", ""))).append(',')
                    .append(p.optDouble("price", 0)).append(',').append(csv(p.optString("stock_text", ""))).append(',')
                    .append(p.optBoolean("in_stock", false) ? "是" : "否").append(',').append(csv(p.optString("updated", ""))).append(',')
                    .append(csv(p.optString("url", ""))).append('\n');
        }
        return sb.toString();
    }

    /**
     * Wraps the value in double quotes and doubles any inner quote, so a"b becomes "a""b" and
     * embedded commas stay inside one field.
     */
    private static String csv(String s) { return "\"" + s.replace("\"", "\"\"") + "\""; }

    /**
     * A missing or unreadable asset becomes an empty string, so the page routes still answer 200
     * with an empty body.
     */
    private String readAsset(String name) { try { return new String(readAssetBytes(name), StandardCharsets.UTF_8); } catch (Exception e) { return ""; } }

    private byte[] readAssetBytes(String name) throws IOException {
        // try-with-resources closes the asset stream once MiniHttp.readAll has read it.
        try (InputStream in = ctx.getAssets().open(name)) {
            return MiniHttp.readAll(in);
        }
    }
}
