/*
 * Runs collection rounds over the configured sites on a caller-supplied worker thread and keeps
 * per-site state in Store meta keys (status, error, last_ok, fail_streak, last_fail_kind), which
 * later rounds read back to decide backoff and retries. tick checks the configured time window and
 * calls pollOnce. pollOnce loops over the sites through fetchSite, which stores items and, outside
 * the cold round, hands off to checkAndNotify to record restock events and send notifications. The
 * first round after construction is cold: it clears runtime data and records state without
 * notifying. Volatile fields expose progress to the UI, and a lock guards the running flag so
 * overlapping calls return at once.
 */
package com.lansano.stockmonitor;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 采集引擎（运行在后台线程）。
 * 任一站点抓取失败只影响该站，不中断整轮。
 */
public final class PollEngine {
    private final Context ctx;
    private final Config config;
    private final Store store;
    private final Alerts alerts;
    private final Notifier notifier;

    // 状态（UI 轮询读取，volatile 保证可见性）
    private volatile boolean running = false;
    private volatile boolean paused = false;
    /**
     * Counts only rounds that finish without a top-level exception; shouldBackoff also uses it as
     * the rotating round counter.
     */
    private volatile int pollSeq = 0;
    /**
     * Status text for the UI, written only by tick.
     */
    private volatile String nextAt = "";
    private volatile Runnable onFinished;
    private volatile Runnable onStarted;   // 一轮开始
    private final Object lock = new Object();

    /** 应用启动后这一段时间内采集：不做失败退避，并对网络类失败站点在本轮末再补抓一次。 */
    private static final long FAST_RETRY_WINDOW_MS = 3 * 60 * 1000L;
    /**
     * Fixed once at construction, so the fast-retry window is the first 180000 ms of this engine's
     * life, not of each round.
     */
    private final long fastRetryUntil = System.currentTimeMillis() + FAST_RETRY_WINDOW_MS;
    public boolean inFastRetryWindow() { return System.currentTimeMillis() < fastRetryUntil; }

    public PollEngine(Context c) {
        // Later cast to MonitorApp in pollOnce, which relies on this being the application
        // context.
        this.ctx = c.getApplicationContext();
        this.config = new Config(c);
        this.store = Store.get(c);
        this.alerts = new Alerts(c);
        this.notifier = new Notifier(c);
        // 清掉 tobaccojp 站点的全部遗留数据
        store.deleteSite("tobaccojp");
        // 每次启动的首轮都是冷启动：清掉上次会话留下的标记
        store.metaDel("session_started");
    }

    public void setOnFinished(Runnable r) { this.onFinished = r; }
    public void setOnStarted(Runnable r) { this.onStarted = r; }

    public boolean isRunning() { return running; }
    public boolean isPaused() { return paused; }
    public int pollSeq() { return pollSeq; }
    public String nextAt() { return nextAt; }

    public void setPaused(boolean p) { this.paused = p; }

    /** 执行一轮采集（同步，调用方需放在工作线程）。 */
    public void pollOnce() { pollOnce(false); }
    public void pollOnce(boolean manual) {
        // The unlocked check is a cheap early exit; the re-check under the lock stops two threads
        // from both setting running. Pausing mid-round does not stop the round already in
        // progress.
        if (running || paused) return;
        synchronized (lock) {
            if (running || paused) return;
            running = true;
        }
        long tStart = System.currentTimeMillis();
        RunLog.w("采集", "轮次开始 | seq=" + (pollSeq + 1) + " 触发=" + (manual ? "手动" : "定时"));
        // Callback failures are swallowed so a UI error cannot abort the round.
        if (onStarted != null) try { onStarted.run(); } catch (Throwable ignore) {}
        try {
            JSONObject cfg = config.load();
            // 冷启动（首轮）：只记录当前状态、不触发通知。
            boolean cold = !"1".equals(store.metaGet("session_started", "0"));
            JSONObject sites = cfg.optJSONObject("sites");
            Set<String> keepKeys = watchKeys(cfg);   // 关注名单，清理时豁免
            boolean fast = inFastRetryWindow();      // 启动初期：不退避，失败站点末尾补抓
            List<String> retrySites = new ArrayList<>(); // 本轮偶发失败的网络/超时站点，冷却后末尾再补抓一次
            if (cold) {
                // 首轮：清空运行时数据并标记会话已开始
                store.clearRuntime();
                // Set before any site is fetched, so a later exception in this round still leaves
                // the next round warm.
                store.metaSet("session_started", "1");
            }
            if (sites != null) {
                Iterator<String> it = sites.keys();
                while (it.hasNext()) {
                    String sid = it.next();
                    JSONObject sc = sites.optJSONObject(sid);
                    if (sc == null || !sc.optBoolean("enabled", true)) {
                        RunLog.w("采集", "站点跳过 | site=" + sid + " 原因=已关闭");
                        continue;
                    }
                    // 连续失败的站点按连败次数跳过部分轮次（启动初期不退避）
                    if (!fast && shouldBackoff(sid)) {
                        int streak = 0; try { streak = Integer.parseInt(store.metaGet("fail_streak:" + sid, "0")); } catch (Throwable ignore) {}
                        RunLog.w("采集", "站点跳过 | site=" + sid + " 原因=失败退避 连败=" + streak);
                        continue;
                    }
                    boolean ok = fetchSite(sid, sc, cfg, cold, keepKeys);
                    // 非服务器故障的失败记入补抓列表；服务器故障不追。
                    if (!ok && !"server".equals(store.metaGet("last_fail_kind:" + sid, ""))) retrySites.add(sid);
                }
                // 冷却后对本轮偶发失败的网络/超时站点再补抓一次（仅快速重试窗口内）
                if (fast && !retrySites.isEmpty()) {
                    // A single 1.5 s pause, then one extra attempt per site; results of this
                    // second pass are not queued again.
                    try { Thread.sleep(1500); } catch (InterruptedException ignore) {}
                    for (String sid : retrySites) {
                        JSONObject sc = sites.optJSONObject(sid);
                        if (sc != null) fetchSite(sid, sc, cfg, cold, keepKeys);
                    }
                }
            }

            // 冷启动结束：记录关注商品当前的在售状态，供首轮提示
            if (cold) {
                try {
                    MonitorApp app = (MonitorApp) ctx.getApplicationContext();
                    app.setColdStartRestocks(alerts.coldStartWatchInStock(cfg));
                } catch (Throwable ignore) {}
            }

            // Only one round runs at a time because of the running flag, so this unlocked
            // increment is not raced by another round.
            pollSeq += 1;
            long elapsed = System.currentTimeMillis() - tStart;
            RunLog.w("采集", "轮次结束 | seq=" + pollSeq + " 耗时=" + elapsed + "ms 商品总数=" + store.allProducts().length());
            store.trimEvents();

            // 预热图片缓存；每 7 天按现有商品清理一次 goods 图片
            JSONArray allP = store.allProducts();
            try { ImageCache.get(ctx).warm(allP); } catch (Throwable ignore) {}
            long lastPrune = 0; try { lastPrune = Long.parseLong(store.metaGet("goods_prune_at", "0")); } catch (Throwable ignore) {}
            try {
                // Seven days is 604800000 ms. A missing or unparsable timestamp reads as 0, so the
                // first round always prunes. The timestamp is written before pruning, so a failing
                // prune waits another seven days.
                if (System.currentTimeMillis() - lastPrune > 7L * 24 * 3600 * 1000) {
                    store.metaSet("goods_prune_at", String.valueOf(System.currentTimeMillis()));
                    ImageCache.get(ctx).pruneGoods(allP);
                }
            } catch (Throwable ignore) {}
        } catch (Exception e) {
            // 顶层兜底：记录本轮异常
            RunLog.w("采集", "本轮异常：" + MonitorApp.describe(e));
            Log.e("PollEngine", "采集异常", e);
        } finally {
            // Cleared in finally so an exception cannot leave the engine stuck and refusing every
            // later round.
            synchronized (lock) { running = false; }
            if (onFinished != null) try { onFinished.run(); } catch (Throwable ignore) {}
        }
    }

    /** 连续失败站点越多，跳过轮次越多（轮流放行），死站不拖垮每轮 */
    private boolean shouldBackoff(String sid) {
        int streak = 0;
        try { streak = Integer.parseInt(store.metaGet("fail_streak:" + sid, "0")); } catch (Throwable ignore) {}
        // A single failure never causes skipping; backoff starts at two consecutive failures.
        if (streak < 2) return false;
        try {
            // Worked example: with streak 3, every is 3, so the site is fetched only when pollSeq
            // is 0, 3, 6, and so on. fetchSite caps the streak at 8, so every stays within 2 to 4.
            int every = Math.min(streak, 4);   // 连败 2→隔1轮、3→隔2、4+→隔3 采一次
            return pollSeq % every != 0;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /** 抓单站；返回本站是否成功（供调用方对网络/超时类偶发失败做冷却重试） */
    private boolean fetchSite(String sid, JSONObject sc, JSONObject cfg, boolean cold, Set<String> keepKeys) {
        String kind = sc.optString("kind", "");
        Fetchers.Fetcher fetcher = Fetchers.forKind(kind);
        // Returns without touching status, error or the streak meta keys for this site.
        if (fetcher == null) return false;  // 不认识的站点：直接跳过，绝不影响其它站
        long t0 = System.currentTimeMillis();
        try {
            JSONArray items = fetcher.fetch(sc);
            String ts = Alerts.now();
            store.storeSite(sid, items, ts);
            // 清理本轮未出现的旧商品（关注名单豁免）；返回负数表示本轮数据不全
            int pruned = store.pruneStale(sid, ts, keepKeys);
            // Restock highlighting is skipped in the cold round, matching the rule that the first
            // round only records state.
            if (!cold) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject p = items.optJSONObject(i);
                    if (p != null) alerts.markHighlightIfRestock(p);
                }
            }
            if (pruned < 0) {
                // 本轮数据不全：不刷新 last_ok，保留上次成功数据
                store.metaSet("status:" + sid, "数据不全");
                store.metaSet("error:" + sid, "本轮仅抓到部分商品（不足上次 80%），以下为上次成功数据");
                store.metaSet("fail_streak:" + sid, "0");   // 解析成功，清零退避
                RunLog.w("采集", "站点结果 | site=" + sid + " 结果=数据不全 抓到=" + items.length() + " 耗时=" + (System.currentTimeMillis() - t0) + "ms 处理=保留上次成功时间");
                if (!cold) checkAndNotify(cfg, sid);
                // Incomplete data counts as success here, so the caller does not queue it for
                // retry and backoff is reset.
                return true;
            }
            store.metaSet("last_ok:" + sid, ts);
            store.metaSet("status:" + sid, "正常");
            store.metaDel("error:" + sid);
            store.metaSet("fail_streak:" + sid, "0");   // 解析成功，清零退避
            RunLog.w("采集", "站点结果 | site=" + sid + " 结果=成功 商品数=" + items.length() + " 耗时=" + (System.currentTimeMillis() - t0) + "ms" + (pruned > 0 ? " 清理下架=" + pruned : ""));
            if (!cold) checkAndNotify(cfg, sid);
            return true;
        } catch (Exception e) {
            // 整站抓取失败：记录错误，不影响其它站
            // 区分服务器故障（HTTP 5xx）与本地/网络偶发失败
            String msg = String.valueOf(e.getMessage());
            // A plain substring test: a message such as "HTTP 503" is classed as server, and
            // anything else is classed as net, including "null" when the exception has no message.
            boolean serverSide = msg.contains("HTTP 5");
            store.metaSet("status:" + sid, "失败");
            store.metaSet("error:" + sid, serverSide ? ("站点服务器故障 " + msg) : msg);
            // 失败类别 + 连败次数：供补抓判断与退避逻辑（shouldBackoff）使用
            store.metaSet("last_fail_kind:" + sid, serverSide ? "server" : "net");
            int streak = 0; try { streak = Integer.parseInt(store.metaGet("fail_streak:" + sid, "0")); } catch (Throwable ignore) {}
            // Capped at 8: a streak of 8 stays 8, which keeps the stored value small while
            // shouldBackoff already treats 4 and above alike.
            store.metaSet("fail_streak:" + sid, String.valueOf(Math.min(streak + 1, 8)));
            RunLog.w("采集", "站点结果 | site=" + sid + " 结果=失败 类型=" + (serverSide ? "server" : "net")
                    + " 耗时=" + (System.currentTimeMillis() - t0) + "ms 连败=" + Math.min(streak + 1, 8) + " 详情=" + MonitorApp.describe(e));
            return false;
        }
    }

    /** 判定动销 + 推送通知（每站点独立，避免一次通知含多站点）。
     *  整段捕获 Throwable：判定异常只记录日志并只影响本站。 */
    private void checkAndNotify(JSONObject cfg, String sid) {
        try {
            JSONArray restocked = alerts.check(cfg, false, sid);
            // No restocks means neither events nor notifications are produced.
            if (restocked.length() == 0) return;
            // 记录历史事件（入库）
            for (int i = 0; i < restocked.length(); i++) {
                JSONObject r = restocked.optJSONObject(i);
                if (r == null) continue;
                // A failure on one event is ignored so the remaining events and the notification
                // still go out.
                try {
                    store.addEvent(r.optString("key",""), sid, r.optString("name",""), "restock", Alerts.now(), r.optString("stock_text",""));
                } catch (Exception ignore) {}
            }
            JSONObject notifyCfg = cfg.optJSONObject("notify");
            // Desktop notification defaults to on when the notify section or its desktop key is
            // absent.
            boolean desktop = notifyCfg == null || notifyCfg.optBoolean("desktop", true);
            if (desktop) {
                RunLog.w("通知", "发送 | site=" + sid + " 商品数=" + restocked.length() + " 开关=开");
                notifier.notifySiteRestocks(sid, restocked);
            } else RunLog.w("通知", "跳过 | 原因=桌面通知关闭 触发数=" + restocked.length());
        } catch (Throwable t) {
            RunLog.w("判定", "本站判定异常 | site=" + sid + " " + MonitorApp.describe(t));
        }
    }

    /** 关注商品 key 集合，清理数据时豁免。 */
    private Set<String> watchKeys(JSONObject cfg) {
        // LinkedHashSet drops duplicate keys and keeps list order; entries with empty keys are
        // skipped, and a parsing error returns whatever was collected so far.
        LinkedHashSet<String> set = new LinkedHashSet<>();
        try {
            JSONObject n = cfg.optJSONObject("notify");
            JSONArray wl = n == null ? null : n.optJSONArray("watch_list");
            if (wl != null) for (int i = 0; i < wl.length(); i++) {
                JSONObject w = wl.optJSONObject(i);
                if (w != null) { String k = w.optString("key", ""); if (!k.isEmpty()) set.add(k); }
            }
        } catch (Throwable ignore) {}
        return set;
    }

    // ---------- 轮询调度 ----------
    /** 计算是否在采集时段内，是则执行一轮，并更新下次检测提示 */
    public void tick() {
        try {
            JSONObject cfg = config.load();
            JSONObject sched = cfg.optJSONObject("schedule");
            // Without a schedule section, every tick polls and nextAt is left unchanged.
            if (sched == null) { pollOnce(); return; }
            String start = sched.optString("start", "08:00");
            String end = sched.optString("end", "23:00");
            // Uses the device's local time in 24-hour form, matching the HH:mm strings that minute
            // parses.
            String now = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
            boolean in = inWindow(now, start, end);
            if (in) {
                pollOnce();
            }
            // Written after pollOnce returns, and it shows the interval text even when pollOnce
            // exited early because a round was running or the engine was paused.
            nextAt = in ? ("下次检测 " + currentInterval() + " 秒后") : ("检测时段外（" + start + "—" + end + "）");
        } catch (Exception e) {
            nextAt = "调度异常";
        }
    }

    public int currentInterval() {
        try {
            JSONObject cfg = config.load();
            JSONObject sched = cfg.optJSONObject("schedule");
            int iv = sched == null ? 180 : sched.optInt("interval_seconds", 180);
            // Floor of 60 seconds: a configured 30 or 0 becomes 60, and a missing key gives 180.
            return iv < 60 ? 60 : iv;
        } catch (Exception e) { return 180; }
    }

    private static boolean inWindow(String now, String start, String end) {
        int n = minute(now), s = minute(start), e = minute(end);
        // Both ends are inclusive, and start equal to end matches only that minute.
        if (s <= e) return n >= s && n <= e;
        // Overnight window: with start 22:00 (1320) and end 06:00 (360), 23:30 (1410) is inside
        // and 12:00 (720) is outside.
        return n >= s || n <= e;
    }

    private static int minute(String t) {
        // Any unparsable value maps to minute 0; for example "8" has no colon, so p[1] throws and
        // the time reads as midnight.
        try { String[] p = t.split(":"); return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]); } catch (Exception e) { return 0; }
    }
}
