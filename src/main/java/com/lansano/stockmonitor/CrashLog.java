/*
 * Appends timestamped error lines to crash/errors.log under the directory passed to init; until
 * init has set the file, record does nothing and read returns "". The path sits in a volatile
 * static so record, read and clear see it without locking, while only record is synchronized. Once
 * the file passes MAX, the next record keeps just its last half before appending.
 */
package com.lansano.stockmonitor;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 轻量错误日志：静默记录到文件，事后排查。 */
public final class CrashLog {
    private CrashLog() {}
    private static volatile File file;
    /**
     * 1 MiB cap; the trimmed file keeps MAX / 2 = 524,288 bytes.
     */
    private static final long MAX = 1024 * 1024L;

    public static void init(File dir) {
        if (dir == null) return;
        try {
            File d = new File(dir, "crash");
            if (!d.exists()) d.mkdirs();
            // A failed mkdirs is not checked; the path is still set, and later writes then fail
            // silently.
            file = new File(d, "errors.log");
        } catch (Throwable ignore) {}
    }

    public static void record(String tag, Throwable t) {
        String stack = "";
        try { stack = Log.getStackTraceString(t); } catch (Throwable ignore) {}
        // The stored message is the throwable's toString, a newline, then its full stack trace.
        record(tag, t + "\n" + stack);
    }

    public static synchronized void record(String tag, String msg) {
        File f = file;
        if (f == null) return;
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date())
                + " [" + tag + "] " + msg;
        try {
            long len = f.length();
            // The size check runs before the append, so the file can pass MAX by up to one line.
            // The cut point is a byte offset and may fall mid-line or inside a multibyte
            // character.
            if (len > MAX) {
                // 留尾半部
                byte[] tail = new byte[(int) (MAX / 2)];
                RandomAccessFile raf = new RandomAccessFile(f, "r");
                try { raf.seek(len - tail.length); raf.readFully(tail); } finally { raf.close(); }
                FileOutputStream trunc = new FileOutputStream(f, false);
                try { trunc.write(tail); } finally { trunc.close(); }
            }
            FileOutputStream out = new FileOutputStream(f, true);
            try { out.write((line + "\n").getBytes(StandardCharsets.UTF_8)); } finally { out.close(); }
        } catch (Throwable ignore) {}
    }

    public static String read() {
        try {
            File f = file;
            if (f == null || !f.exists()) return "";
            long l = f.length();
            // Reads at most the last MAX bytes of the file.
            int want = (int) Math.min(l, MAX);
            byte[] buf = new byte[want];
            FileInputStream in = new FileInputStream(f);
            int off = 0;
            try {
                // The skip result is not checked.
                in.skip(l - want);
                while (off < buf.length) {
                    int r = in.read(buf, off, buf.length - off);
                    if (r <= 0) break;
                    off += r;
                }
            } finally { in.close(); }
            return new String(buf, 0, off, StandardCharsets.UTF_8);
        } catch (Throwable e) { return ""; }
    }

    public static void clear() {
        try {
            File f = file;
            // Only the file is deleted; the next record recreates it, because append mode creates
            // a missing file.
            if (f != null && f.exists()) f.delete();
        } catch (Throwable ignore) {}
    }
}
