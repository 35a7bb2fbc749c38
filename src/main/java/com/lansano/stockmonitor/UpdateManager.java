/*
 * Checks a remote version manifest, downloads an APK into app storage and opens the system
 * installer for it. check fetches and parses the JSON on a worker thread and posts the resulting
 * VersionInfo or an error string to the main thread. VersionInfo carries the url and sha256 that
 * the four-argument download accepts. download streams the file to apkFile, posts progress,
 * verifies the hash when one is supplied and posts a final done. Network and file steps catch
 * Throwable, so failures reach callbacks or return values instead of propagating.
 */
package com.lansano.stockmonitor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/** 云端版本检测 + 安装包下载 + 拉起系统安装 */
public final class UpdateManager {

    /**
     * Both endpoints can be overridden by JVM system properties, which are read once when the
     * class initialises; otherwise the defaults apply.
     */
    private static final String VERSION_URL = System.getProperty("stockmonitor.update_url", "https://update-server.example/version.json");
    private static final String DEFAULT_APK_URL = System.getProperty("stockmonitor.apk_url", "https://update-server.example/app.apk");
    private static final String APK_NAME = "update.apk";
    private static final int TIMEOUT_MS = 15000;

    private UpdateManager() {}

    public static final class VersionInfo {
        /**
         * Required field: parse reads it with getInt, which throws when the key is missing or not
         * convertible to int, so parse never returns an object without a code.
         */
        public int code;
        public String name = "";
        public String url = "";
        public String note = "";
        /** version.json 中的安装包 SHA256（可选，缺失时不校验） */
        public String sha256 = "";
    }

    /** version.json 解析，纯静态无副作用 */
    public static VersionInfo parse(String json) throws Exception {
        // Null or blank input is rejected with a readable message before it reaches the JSON
        // parser.
        if (json == null || json.trim().isEmpty()) {
            throw new Exception("版本信息为空");
        }
        JSONObject obj = new JSONObject(json);
        VersionInfo info = new VersionInfo();
        info.code = obj.getInt("code");
        info.name = obj.optString("name", "");
        info.url = obj.optString("url", "");
        info.note = obj.optString("note", "");
        // Normalised to trimmed lower case so it compares directly with the lower-case hex from
        // sha256File; download normalises its argument the same way, and empty means no
        // verification.
        info.sha256 = obj.optString("sha256", "").trim().toLowerCase(Locale.ROOT);
        return info;
    }

    /** 云端 versionCode 是否严格大于本地（相等或更小一律不更新） */
    public static boolean isNewer(int cloudCode, int localCode) {
        // Example: cloud 12 and local 12 gives false, cloud 13 gives true; a local code of -1 from
        // a failed lookup makes any non-negative cloud code count as newer.
        return cloudCode > localCode;
    }

    /** 获取本软件当前 versionCode，失败返回 -1 */
    private static int localCode(Context ctx) {
        try {
            return ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Throwable ex) {
            return -1;
        }
    }

    /** 安装包存放位置（外部私有目录，不可用时退回内部目录） */
    public static File apkFile(Context ctx) {
        // getExternalFilesDir returns null when external storage is unavailable, hence the
        // fallback; the fixed name means every download overwrites one file that cleanup and the
        // installer path both locate.
        File dir = ctx.getExternalFilesDir(null);
        if (dir == null) dir = ctx.getFilesDir();
        return new File(dir, APK_NAME);
    }

    /** 清理旧安装包 */
    public static void cleanup(Context ctx) {
        try {
            File f = apkFile(ctx);
            // A failed delete is only logged; the stale file stays.
            if (f.exists() && !f.delete()) {
                RunLog.w("更新", "删除旧安装包失败：" + f.getAbsolutePath());
            }
        } catch (Throwable ignored) {}
    }

    /** 回调均在主线程触发 */
    public interface CheckCallback { void done(VersionInfo info, String error); }
    public interface DownloadCallback {
        void done(boolean ok, File file, String error);
        /** 下载进度回调 0-100 */
        void progress(int percent);
    }

    /**
     * 异步检查云端版本。始终在子线程执行，不影响主流程；
     * 失败只通过 CheckCallback.error 返回，绝不抛出。
     */
    public static void check(Context ctx, CheckCallback cb) {
        // Bound to the main looper, so callbacks run on the main thread whichever thread called
        // check.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            VersionInfo info = null;
            String error = null;
            HttpURLConnection conn = null;
            try {
                URL url = new URL(VERSION_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                // Only 200 is accepted; any other status leaves info null and becomes an error
                // string.
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    String text = readAll(conn.getInputStream());
                    info = parse(text);
                    RunLog.w("更新", "检查 | 结果=成功 云端code=" + info.code
                            + " name=" + info.name
                            + " 本机code=" + localCode(ctx)
                            + " 有更新=" + isNewer(info.code, localCode(ctx)));
                } else {
                    error = "检查失败（HTTP " + code + "）";
                    RunLog.w("更新", "检查 | 结果=失败 HTTP=" + code);
                }
            } catch (Throwable t) {
                // 网络/解析失败一律只提示，绝不影响主流程
                error = "检查失败：" + MonitorApp.describe(t);
                RunLog.w("更新", "检查 | 结果=异常 " + MonitorApp.describe(t));
            } finally {
                if (conn != null) conn.disconnect();
            }
            final VersionInfo okInfo = info;
            final String errMsg = error;
            // The callback is posted even when cb is null; the null check happens on the main
            // thread.
            main.post(() -> { if (cb != null) cb.done(okInfo, errMsg); });
        }, "check-update").start();
    }

    public static void download(Context ctx, String url, DownloadCallback cb) {
        download(ctx, url, null, cb);
    }

    /**
     * 异步下载安装包。始终在子线程执行，不影响主流程；
     * 失败只通过 DownloadCallback.done 的 false + 错误信息返回，绝不抛出。
     * url 若为空则使用默认 DEFAULT_APK_URL；sha256 若提供则下载后必须校验，否则拒绝安装。
     */
    public static void download(Context ctx, String url, String sha256, DownloadCallback cb) {
        Handler main = new Handler(Looper.getMainLooper());
        // A null or blank url falls back to the default APK address.
        String realUrl = (url == null || url.trim().isEmpty())
                ? DEFAULT_APK_URL : url.trim();
        String realSha = sha256 == null ? "" : sha256.trim().toLowerCase(Locale.ROOT);
        RunLog.w("更新", "下载开始 | url=" + realUrl
                + " 校验=" + (realSha.isEmpty() ? "无" : "SHA256"));
        new Thread(() -> {
            File target = apkFile(ctx);
            try {
                // If an old file exists but cannot be removed, the download is abandoned and done
                // reports false together with the target file.
                if (target.exists() && !target.delete()) {
                    main.post(() -> {
                        if (cb != null) cb.done(false, target, "无法删除旧安装包，请重试");
                    });
                    return;
                }
            } catch (Throwable ignored) {}
            HttpURLConnection conn = null;
            boolean ok = false;
            String err = null;
            try {
                conn = (HttpURLConnection) new URL(realUrl).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    // getContentLength returns -1 when the server sends no length, in which case
                    // no progress is posted.
                    int total = conn.getContentLength();
                    try (InputStream in = conn.getInputStream();
                         FileOutputStream out = new FileOutputStream(target)) {
                        byte[] buf = new byte[16384];
                        int n;
                        int done = 0;
                        int lastPct = -1;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            done += n;
                            if (total > 0) {
                                // Long arithmetic keeps done * 100 from overflowing int: with
                                // 30,000,000 of 40,000,000 bytes done, 3,000,000,000 / 40,000,000
                                // gives 75.
                                int pct = (int) (done * 100L / total);
                                // Only changed percentages are posted, so at most 101 progress
                                // messages reach the main thread.
                                if (pct != lastPct) {
                                    lastPct = pct;
                                    main.post(() -> {
                                        if (cb != null) cb.progress(pct);
                                    });
                                }
                            }
                        }
                    }
                    // Success here means only a non-empty file; the byte count is not compared
                    // with total.
                    ok = target.exists() && target.length() > 0;
                    // SHA256 校验：云端提供则必须匹配，否则拒绝安装并删除文件
                    if (ok && !realSha.isEmpty()) {
                        // A null result from sha256File counts as a mismatch.
                        String local = sha256File(target);
                        if (local == null || !local.equals(realSha)) {
                            ok = false;
                            err = "安装包校验失败，已停止安装"
                                    + "\n云端=" + realSha + "\n本地=" + local;
                            RunLog.w("更新", "下载校验 | 结果=失败 云端=" + realSha
                                    + " 本地=" + local);
                            try {
                                // Removing the rejected file means openInstaller, which checks
                                // existence, returns false if handed it.
                                if (target.exists()) target.delete();
                            } catch (Throwable ignored) {}
                        } else {
                            RunLog.w("更新", "下载校验 | 结果=通过 SHA256=" + local);
                        }
                    }
                    // Reached without an error message only when the written file is missing or
                    // zero bytes long.
                    if (!ok && err == null) err = "下载文件为空";
                    if (ok) RunLog.w("更新", "下载完成 | size=" + target.length() + "B");
                } else {
                    err = "下载失败（HTTP " + code + "）";
                }
            } catch (Throwable t) {
                err = "下载失败：" + MonitorApp.describe(t);
                RunLog.w("更新", "下载 | 结果=异常 " + MonitorApp.describe(t));
                try {
                    // A partially written file is removed after an exception.
                    if (target.exists()) target.delete();
                } catch (Throwable ignored) {}
            } finally {
                if (conn != null) conn.disconnect();
            }
            final boolean okF = ok;
            final String errF = err;
            // The target file is passed even on failure; callers must rely on ok.
            main.post(() -> { if (cb != null) cb.done(okF, target, errF); });
        }, "download-apk").start();
    }

    /** 计算文件 SHA256（小写 hex），失败返回 null */
    public static String sha256File(File f) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(f)) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            }
            byte[] b = md.digest();
            StringBuilder sb = new StringBuilder(b.length * 2);
            // Masking gives 0 to 255 and %02x pads to two lower-case digits, e.g. 0x0a becomes
            // "0a", so a SHA-256 digest yields 64 characters.
            for (byte x : b) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 触发系统安装界面。失败（无文件/无授权/无安装器）返回 false，不抛出。
     * 调用前请确保文件已下载完成。
     */
    public static boolean openInstaller(Context ctx, File apk) {
        try {
            if (apk == null || !apk.exists()) return false;
            // getUriForFile throws if no provider is registered under this authority or the file
            // lies outside its configured paths; the catch then returns false.
            Uri uri = FileProvider.getUriForFile(ctx,
                    ctx.getPackageName() + ".fileprovider", apk);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            // The installer gets read access to the content URI through this grant.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Required when ctx is not an Activity, such as an application context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads the stream to its end, closes it even on failure, and decodes the bytes as UTF-8.
     */
    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        } finally {
            in.close();
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }
}
