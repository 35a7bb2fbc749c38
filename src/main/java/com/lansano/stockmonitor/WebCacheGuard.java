/*
 * Keeps the WebView data directory under a size cap by deleting the oldest cache files on one
 * daemon worker thread. trimIfNeeded throttles calls to one per minute and queues trim. trim
 * collects files below any directory whose name contains "cache", skipping paths containing
 * "cookie", and sums their sizes. When the sum exceeds MAX, it deletes files oldest-first until
 * the sum reaches TARGET. Errors are swallowed at every level.
 */
package com.lansano.stockmonitor;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 按需清理网页 WebView 缓存（最旧优先，Cookie 保留），清理失败时静默忽略。 */
public final class WebCacheGuard {

    /**
     * Trim starts above 300 MB and stops at 270 MB, so small growth does not retrigger it at once;
     * e.g. 320 MB triggers deletion of the oldest files until 270 MB or less remains.
     */
    private static final long MAX = 300L * 1024L * 1024L;
    private static final long TARGET = 270L * 1024L * 1024L;
    private static final long CHECK_INTERVAL = 60_000L;
    private static volatile long lastCheck = 0L;
    /**
     * A single thread runs trims one at a time; daemon status keeps it from holding the process
     * open.
     */
    private static final ExecutorService io =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "webcache");
                t.setDaemon(true);
                return t;
            });

    private WebCacheGuard() {}

    public static void trimIfNeeded(Context ctx) {
        long now = System.currentTimeMillis();
        // lastCheck is updated before the context check, so a call with a null ctx still uses up
        // the 60-second window.
        if (now - lastCheck < CHECK_INTERVAL) return;
        lastCheck = now;
        Context app = ctx == null ? null : ctx.getApplicationContext();
        if (app == null) return;
        try {
            io.execute(() -> trim(app));
        } catch (Throwable ignored) {}
    }

    private static void trim(Context ctx) {
        File root;
        try {
            root = new File(ctx.getApplicationInfo().dataDir, "app_webview");
        } catch (Throwable t) {
            return;
        }
        try {
            if (!root.exists() || !root.isDirectory()) return;
            List<File> files = new ArrayList<>();
            collect(root, false, files);
            if (files.isEmpty()) return;
            long total = 0;
            for (File f : files) total += f.length();
            if (total <= MAX) return;
            files.sort(Comparator.comparingLong(File::lastModified));
            for (File f : files) {
                // Stops once total is at or below TARGET; a failed delete leaves total unchanged,
                // and the loop moves to the next file.
                if (total <= TARGET) break;
                long sz = f.length();
                if (f.delete()) total -= sz;
            }
            RunLog.w("缓存", "网页缓存超限，按最旧优先清理至 "
                    + (total / 1024 / 1024) + "MB（Cookie/登录态保留）");
        } catch (Throwable ignored) {}
    }

    private static void collect(File dir, boolean underCache,
                                 List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        // Once a directory name matches, every file below it counts as cache, however deep.
        boolean cache = underCache || isCacheName(dir.getName());
        for (File f : children) {
            if (f.isDirectory()) {
                collect(f, cache, out);
            } else if (cache) {
                // 只收集文件，不删目录；路径含 cookie 的文件跳过。
                String abs = f.getAbsolutePath().toLowerCase();
                // Lower-casing the whole absolute path means a "cookie" in any ancestor directory
                // name also excludes the file.
                if (!abs.contains("cookie")) out.add(f);
            }
        }
    }

    private static boolean isCacheName(String name) {
        return name != null && name.toLowerCase().contains("cache");
    }
}
