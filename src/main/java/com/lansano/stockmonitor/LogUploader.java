/*
 * Sends log text to an HTTP endpoint, which a system property can override. upload rejects empty
 * text, trims it to a byte cap, and posts it from a background thread with a key header. The
 * outcome goes to a Callback on the main thread.
 */
package com.lansano.stockmonitor;

import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 一键上传运行日志到服务器（POST，请求头 X-Log-Key）。
 */
public final class LogUploader {

    private static final String ENDPOINT = System.getProperty("stockmonitor.log_url", "https://log.example/log");
    private static final String KEY = "YOUR_LOG_KEY";
    /**
     * Cap on the posted text, measured in UTF-8 bytes.
     */
    private static final int MAX_BYTES = 1200000;
    private static final boolean ENABLED = true;

    public interface Callback { void done(boolean ok, String msg); }

    private LogUploader() {}

    public static boolean isEnabled() { return ENABLED; }

    /** 菜单里的入口文案。 */
    public static String actionLabel() { return "上传"; }

    /**
     * 把整段日志文本异步 POST 到服务器，完成后回调（主线程）：
     * 成功 → ok=true、msg="上传成功"；失败 → ok=false、msg 为失败原因。
     * 文本超过上限会截断保留最前部分。
     */
    public static void upload(String text, Callback cb) {
        // Null or empty text fails at once on the calling thread, not through the main-thread
        // post.
        if (text == null || text.isEmpty()) {
            if (cb != null) cb.done(false, "暂无日志内容");
            return;
        }
        byte[] all = text.getBytes(StandardCharsets.UTF_8);
        // The cap counts UTF-8 bytes; the cut steps back so no character is split.
        int cut = MAX_BYTES;
        // For example, if the byte at MAX_BYTES is the second byte of a three-byte character, cut
        // moves back to that character's first byte, so the whole character is dropped.
        if (all.length > cut) while ((all[cut] & 0xC0) == 0x80) cut--;
        String body = all.length > MAX_BYTES ? new String(all, 0, cut, StandardCharsets.UTF_8) : text;
        // The Handler is bound to the main looper before the thread starts, so the result can be
        // posted back there.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean ok = false;
            String msg;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(ENDPOINT).openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);
                conn.setRequestProperty("X-Log-Key", KEY);
                conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                // Fixed-length streaming sends the exact byte count rather than buffering the
                // whole body in the connection.
                conn.setFixedLengthStreamingMode(data.length);
                try (OutputStream os = conn.getOutputStream()) { os.write(data); }
                int code = conn.getResponseCode();
                // Only 2xx codes count as success; any other code gives ok=false with the code in
                // the message.
                ok = code >= 200 && code < 300;
                msg = ok ? "上传成功" : ("上传失败（HTTP " + code + "）");
                RunLog.w("日志", "真实上传 | 字数=" + body.length() + " HTTP=" + code
                        + " 结果=" + (ok ? "成功" : "失败"));
            } catch (Throwable t) {
                // Any Throwable, such as a connection or timeout failure, becomes a failure
                // message, and ok stays false.
                msg = "上传失败：" + MonitorApp.describe(t);
            } finally {
                if (conn != null) conn.disconnect();
            }
            final boolean fok = ok;
            final String fmsg = msg;
            // The callback always runs on the main thread, and a null cb is ignored.
            main.post(() -> { if (cb != null) cb.done(fok, fmsg); });
        }, "htjc-log-upload").start();
    }
}
