/*
 * Boots the app's background work and shares it with the screens. onCreate sets up logging and a
 * crash handler, builds the PollEngine, starts a LocalServer around it, and drives the engine with
 * a single-thread timer that schedules itself again after each round. The engine's start and
 * finish hooks go to listener lists that run on the main thread, so UI code can subscribe and
 * unsubscribe independently. Manual refresh is limited to once per 15 seconds. A one-shot buffer
 * hands stored restocks to whoever takes them first. A startup failure is kept in bootError
 * instead of crashing, and the fields it never reached stay null.
 */
package com.lansano.stockmonitor;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MonitorApp extends Application {
    private PollEngine engine;
    private LocalServer server;
    private ScheduledExecutorService scheduler;
    // 轮询生命周期监听：支持多个观察者，各自独立注册/移除，互不覆盖。回调在主线程执行。
    private final List<Runnable> pollListeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> pollStartListeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 手动刷新频率限制：上次手动刷新的时刻（毫秒）
    private static final long MIN_MANUAL_REFRESH_MS = 15 * 1000L;
    /**
     * Starts at 0, so the first manual refresh always passes the 15-second check; volatile so a
     * timestamp written by one caller thread is seen by the next.
     */
    private volatile long lastManualRefreshAt = 0;

    public void addPollListener(Runnable r) { if (r != null) pollListeners.add(r); }
    public void removePollListener(Runnable r) { if (r != null) pollListeners.remove(r); }
    public void addPollStartListener(Runnable r) { if (r != null) pollStartListeners.add(r); }
    public void removePollStartListener(Runnable r) { if (r != null) pollStartListeners.remove(r); }
    /** 一轮轮询开始时调用，在主线程通知监听 */
    public void onPollStarted() {
        // Each listener runs in its own try block, so one failing observer does not stop the
        // others in the list from being notified.
        mainHandler.post(() -> { for (Runnable r : pollStartListeners) { try { r.run(); } catch (Throwable ignored) { } } });
    }
    /** 一轮轮询结束时调用，在主线程通知监听 */
    public void onPollFinished() {
        mainHandler.post(() -> { for (Runnable l : pollListeners) { try { l.run(); } catch (Throwable ignored) { } } });
    }

    // 启动故障描述（启动失败时记下，而非闪退）
    public static String bootError = "";

    // 崩溃信息的 SharedPreferences 文件名 + 键
    private static final String PREFS_CRASH = "haitao_crash";
    private static final String KEY_LAST_CRASH = "last_crash";

    @Override
    public void onCreate() {
        super.onCreate();
        // 先初始化日志，再装未捕获异常处理器：未处理异常先落盘，再交回系统默认处理
        RunLog.init(getFilesDir());   // 运行日志最先，其余初始化可据此留痕
        CrashLog.init(getFilesDir());
        // CrashLog and RunLog are initialised before the handler is installed, because the handler
        // writes into both.
        installCrashHandler();
        UpdateManager.cleanup(this);
        RunLog.w("启动", "应用启动 | version=" + versionName() + " code=" + versionCode());
        // 加载商品图画廊；失败不阻断启动
        try { GoodsGallery.get(this).load(); } catch (Throwable t) { /* 忽略 */ }
        try {
            // If any step from here throws, the later fields stay null; engine(), state(),
            // tryRefresh() and shutdown() each check for null before use.
            engine = new PollEngine(this);
            // 轮询起止 → 通知所有观察者
            engine.setOnStarted(this::onPollStarted);
            engine.setOnFinished(this::onPollFinished);
            server = new LocalServer(this, engine);
            server.start();
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // 延迟 2 秒后开始第一轮
            scheduleNext(2);
        } catch (Throwable t) {
            // 关键：记下错误，而非 crash 闪退
            bootError = describe(t);
            CrashLog.record("启动失败", t);
        }
    }

    /**
     * Chains one-shot tasks instead of a fixed-rate schedule, so the delay after each tick is read
     * from engine.currentInterval() at that moment, and a tick that throws still reschedules.
     * After shutdownNow, schedule is rejected and the exception is swallowed, which ends the
     * chain.
     */
    private void scheduleNext(long delaySeconds) {
        try {
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    try { engine.tick(); } catch (Throwable ignored) { }
                    scheduleNext(engine.currentInterval());
                }
            }, delaySeconds, TimeUnit.SECONDS);
        } catch (Throwable ignored) { }
    }

    /** 轮询引擎（启动失败时为 null）。 */
    public PollEngine engine() {
        return engine;
    }

    /** 本地服务的状态 JSON；服务未建时为空对象。 */
    public JSONObject state() {
        return server != null ? server.state() : new JSONObject();
    }

    /** 手动刷新请求：成功启动返回 true；引擎未就绪、轮询进行中、或距上次刷新不足 15 秒则返回 false。 */
    public boolean tryRefresh() {
        // Refuses while a round is running, to avoid starting a manual poll on top of one already
        // in progress.
        if (engine == null || engine.isRunning()) return false;
        long now = System.currentTimeMillis();
        // Example: with the last refresh at 100000 ms and now at 110000 ms, 10000 < 15000, so the
        // request is refused; at 115000 ms it passes and the timestamp moves to 115000.
        if (now - lastManualRefreshAt < MIN_MANUAL_REFRESH_MS) return false;
        lastManualRefreshAt = now;
        // Runs on its own thread rather than the scheduler, so the caller returns at once and the
        // timer's next tick is not delayed.
        new Thread(() -> engine.pollOnce(true), "manual-refresh").start();
        return true;
    }

    /** 兼容旧调用：立即触发一轮轮询（按上条限频规则，不满 15 秒则忽略）。 */
    public void refresh() {
        tryRefresh();
    }

    public Config config() {
        return new Config(this);
    }

    /** 通知历史（Notifier 落盘的推送记录） */
    public JSONArray notifyHistory() {
        return new Notifier(this).history();
    }

    /** 清空通知历史 */
    public boolean clearNotifyHistory() {
        return new Notifier(this).clearHistory();
    }

    /** 发一条测试补货通知；name 为空用默认名 */
    public void notifyTest(String name) {
        new Notifier(this).notifyTest(name);
    }

    /**
     * One-shot handoff. takeColdStartRestocks returns the stored array and resets the field to
     * empty, so each stored batch is returned by only one take.
     */
    private volatile JSONArray coldStartRestocks = new JSONArray();

    public void setColdStartRestocks(JSONArray restocks) {
        // Null is stored as an empty array, so a taker never receives null.
        coldStartRestocks = restocks == null ? new JSONArray() : restocks;
    }

    public JSONArray takeColdStartRestocks() {
        JSONArray restocks = coldStartRestocks;
        coldStartRestocks = new JSONArray();
        return restocks;
    }

    private String versionName() {
        // Falls back to "?" here and -1 in versionCode, so the startup log line is still written
        // when the lookup fails.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Throwable e) { return "?"; }
    }

    int versionCode() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch (Throwable e) { return -1; }
    }

    /**
     * 未捕获异常兜底：把崩溃栈（含发生时刻与线程名）存入 SharedPreferences，
     * 截断过长栈只存前 1500 字。处理完仍交回系统默认行为（闪退）。
     */
    private void installCrashHandler() {
        final Thread.UncaughtExceptionHandler def = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(Alerts.now()).append("  线程 ").append(t.getName()).append("\n");
                String trace = Log.getStackTraceString(e);
                // Keeps the first 1500 characters, which hold the exception type, the message and
                // the top frames.
                if (trace.length() > 1500) trace = trace.substring(0, 1500);
                sb.append(trace);
                // commit() writes synchronously, so the record is saved before the previous
                // handler is called; apply() would return before the write finishes.
                getSharedPreferences(PREFS_CRASH, MODE_PRIVATE)
                    .edit().putString(KEY_LAST_CRASH, sb.toString()).commit();
                // 同步落文件日志
                RunLog.w("崩溃", sb.toString());
                CrashLog.record("未捕获异常", e);
            } catch (Throwable ignored) { }
            // Passes the exception on to the handler that was in place before, so the normal crash
            // behaviour still happens after recording.
            if (def != null) def.uncaughtException(t, e);
        });
    }

    /** 取上次崩溃记录（无则空串）。 */
    public String lastCrash() {
        try {
            return getSharedPreferences(PREFS_CRASH, MODE_PRIVATE).getString(KEY_LAST_CRASH, "");
        } catch (Throwable e) { return ""; }
    }

    /** 清除上次崩溃记录。 */
    public void clearLastCrash() {
        try { getSharedPreferences(PREFS_CRASH, MODE_PRIVATE)
            .edit().remove(KEY_LAST_CRASH).apply(); } catch (Throwable ignored) { }
    }

    /**
     * 退出时调用：停轮询调度器、关本地服务。
     */
    public void shutdown() {
        RunLog.w("退出", "应用退出 | 停止定时器与本地服务");
        // shutdownNow interrupts a tick in progress and makes the next scheduleNext call fail,
        // which stops the polling chain.
        try { if (scheduler != null) scheduler.shutdownNow(); } catch (Throwable ignored) { }
        try { if (server != null) server.stop(); } catch (Throwable ignored) { }
    }

    public static String describe(Throwable t) {
        if (t == null) return "";
        String m = t.getMessage();
        // Example: an IOException with message "timeout" gives "IOException: timeout"; a null
        // message gives just the simple class name.
        return t.getClass().getSimpleName() + (m != null ? ": " + m : "");
    }
}
