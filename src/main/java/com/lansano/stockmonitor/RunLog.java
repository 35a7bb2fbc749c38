/*
 * Keeps a bounded, append-only text log for the app. init sets the target file; w and old build a
 * timestamped line on the caller's thread and queue the disk write on one daemon thread. On that
 * thread, append first cuts the file down to its last 256 KB once it exceeds 512 KB, then adds the
 * line. read returns at most the file's last 512 KB as text, header assembles a diagnostic summary
 * from package, device, config and crash-log data, and clear deletes the file. Nothing is logged
 * until init has set a path, and I/O failures are swallowed.
 */
package com.lansano.stockmonitor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 运行日志：持久化到 files/logs/run.log。
 *
 * 设计要点：
 * - 写入异步：所有 w() 都丢给内部单线程队列执行，不阻塞调用方线程。
 * - 安全：任何异常吞掉（catch Throwable），记录行为绝不能让 App 闪退。
 * - 体积有界：单文件上限 MAX 字节，超限时只保留末尾 TAIL_KEEP 字节，循环滚动。
 * - 文件写入是“追加 + 必要时头部滚动”，顺序一致。
 */
public final class RunLog {

    /**
     * Once the file exceeds MAX_BYTES, the next append rewrites it with only its last TAIL_KEEP
     * bytes, so right after rolling it holds 256 KB plus the new line; read also caps what it
     * returns at MAX_BYTES.
     */
    private static final long MAX_BYTES = 512L * 1024;   // 512 KB 上限，超了滚动
    private static final long TAIL_KEEP = 256L * 1024;   // 滚动时保留末尾 256 KB
    /**
     * One worker thread runs queued writes in submission order, so lines reach the file in the
     * order w and old were called; as a daemon it does not hold the JVM open.
     */
    private static final ExecutorService IO =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "runlog");
                t.setDaemon(true);
                return t;
            });
    /**
     * volatile so a path set by init on one thread is seen by w, read and clear on others; while
     * null, every logging call returns without doing anything.
     */
    private static volatile File FILE;
    /**
     * Shared formatter; SimpleDateFormat is not thread-safe, so w formats under a lock on this
     * object.
     */
    private static final SimpleDateFormat STAMP = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());

    private RunLog() {}

    /** 初始化日志文件路径。 */
    public static void init(File fileDir) {
        if (fileDir == null) return;
        try {
            File d = new File(fileDir, "logs");
            if (!d.exists()) d.mkdirs();
            FILE = new File(d, "run.log");
        } catch (Throwable ignored) {}
    }

    /** 写一行运行日志（异步、不阻塞、吞异常、带毫秒时间戳）。 */
    public static void w(String tag, String msg) {
        // FILE is read once, so the queued task writes to the path seen at call time even if init
        // later changes it.
        File f = FILE;
        if (f == null) return;
        final String line;
        synchronized (STAMP) {
            line = STAMP.format(new Date()) + " |" + tag + "| " + msg;
        }
        try {
            // The timestamp is taken on the calling thread, so it records when w was called, not
            // when the line reaches disk; a rejected task throws from execute and is swallowed.
            IO.execute(() -> append(f, line));
        } catch (Throwable ignored) {}
    }

    /** 旧格式（无毫秒）。 */
    public static void old(String tag, String msg) {
        File f = FILE;
        if (f == null) return;
        // A new formatter per call needs no lock; lines use square brackets and second precision,
        // unlike the pipes and milliseconds of w.
        String line = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()) + " [" + tag + "] " + msg;
        try {
            IO.execute(() -> append(f, line));
        } catch (Throwable ignored) {}
    }

    /** IO 线程真正写盘（含滚动）。 */
    private static void append(File f, String line) {
        try {
            // length() is 0 for a missing file, so the first append simply creates it.
            long size = f.length();
            if (size > MAX_BYTES) {
                // 滚动：只保留末尾 TAIL_KEEP 字节，丢弃头部
                byte[] tail = new byte[(int) TAIL_KEEP];
                RandomAccessFile raf = new RandomAccessFile(f, "r");
                try {
                    raf.seek(size - tail.length);
                    raf.readFully(tail);
                } finally { raf.close(); }
                // Opening without append truncates the file, so the saved tail becomes its entire
                // content.
                FileOutputStream out = new FileOutputStream(f, false);
                try { out.write(tail); } finally { out.close(); }
            }
            // 追加写入
            FileOutputStream out2 = new FileOutputStream(f, true);
            try { out2.write((line + "\n").getBytes(StandardCharsets.UTF_8)); } finally { out2.close(); }
        } catch (Throwable ignored) {}
    }

    /** 读取日志全文。任何异常返回空串。 */
    public static String read() {
        try {
            File f = FILE;
            if (f == null || !f.exists()) return "";
            // Reads at most the last MAX_BYTES of the file.
            long len = f.length();
            // Example: a 700 KB file gives size 524,288 and skips its first 192 KB; a file under
            // the cap is read whole.
            int size = (int) Math.min(len, MAX_BYTES);
            byte[] buf = new byte[size];
            FileInputStream in = new FileInputStream(f);
            int off = 0;
            try {
                in.skip(len - size);
                // read may return fewer bytes than requested, so this loops until the buffer is
                // full or the stream ends; off then counts the bytes actually read.
                while (off < buf.length) {
                    int n = in.read(buf, off, buf.length - off);
                    if (n <= 0) break;
                    off += n;
                }
            } finally { in.close(); }
            return new String(buf, 0, off, StandardCharsets.UTF_8);
        } catch (Throwable ignore) {
            return "";
        }
    }

    /**
     * 生成“环境头”，便于导出后直接定位问题：
     * App 版本、Android 版本/型号、监测时段/间隔、清单数、各站点启用情况、桌面通知开关、异常摘要。
     */
    public static String header(Context ctx) {
        StringBuilder b = new StringBuilder();
        b.append("===== 环境头 ").append(Alerts.now()).append(" =====\n");
        // App 版本
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            b.append("app=").append(pi.versionName).append(" code=").append(pi.versionCode).append('\n');
        } catch (Throwable e) { b.append("app=?\n"); }
        // 系统与设备
        try {
            b.append("device=").append(Build.MODEL)
                    .append(" android=").append(Build.VERSION.RELEASE)
                    .append(" sdk=").append(Build.VERSION.SDK_INT).append('\n');
        } catch (Throwable ignored) {}
        // 监测配置
        try {
            // A config failure is reported on one line instead of aborting the header, and the app
            // and device lines above are already written by then.
            JSONObject cfg = new Config(ctx).load();
            JSONObject sched = cfg.optJSONObject("schedule");
            if (sched != null) {
                b.append("监测时段=").append(sched.optString("start", "?"))
                        .append("-").append(sched.optString("end", "?"))
                        .append(" 间隔=").append(sched.optInt("interval_seconds", 0)).append("s\n");
            }
            // 各站点启用情况摘要
            JSONObject sites = cfg.optJSONObject("sites");
            if (sites != null) {
                StringBuilder on = new StringBuilder(), off = new StringBuilder();
                Iterator<String> it = sites.keys();
                while (it.hasNext()) {
                    String sid = it.next();
                    JSONObject s = sites.optJSONObject(sid);
                    if (s == null) continue;
                    String name = s.optString("name", sid);
                    // A site without an enabled flag counts as on, and its name falls back to the
                    // site id; e.g. {a:{name:X}, b:{enabled:false}} yields 站点开启=X 关闭=b.
                    if (s.optBoolean("enabled", true)) { if (on.length() > 0) on.append(','); on.append(name); }
                    else { if (off.length() > 0) off.append(','); off.append(name); }
                }
                b.append("站点开启=").append(on.length() > 0 ? on : "无")
                        .append(" 关闭=").append(off.length() > 0 ? off : "无").append('\n');
            }
            // 通知配置摘要
            JSONObject notify = cfg.optJSONObject("notify");
            JSONArray watch = notify == null ? null : notify.optJSONArray("watch_list");
            // Desktop notifications show as on when a notify object lacks the desktop flag, but as
            // off when there is no notify object at all.
            b.append("清单数=").append(watch == null ? 0 : watch.length())
                    .append(" 桌面通知=").append(notify != null && notify.optBoolean("desktop", true)).append('\n');
        } catch (Throwable t) {
            b.append("配置读取失败:").append(MonitorApp.describe(t)).append('\n');
        }
        // 异常记录摘要
        String crash = "";
        try { crash = CrashLog.read(); } catch (Throwable ignored) {}
        // Only whether a crash log exists and its length in characters are reported, not its
        // content.
        b.append("异常记录=").append(crash == null || crash.isEmpty() ? "无" : "有(" + crash.length() + "字)").append('\n');
        return b.toString();
    }

    /** 清空日志。 */
    public static void clear() {
        try {
            File f = FILE;
            if (f != null && f.exists()) {
                // The result of delete is ignored; writes still queued on the IO thread will
                // create the file again through append.
                f.delete();
            }
        } catch (Throwable ignore) {
        }
    }
}
