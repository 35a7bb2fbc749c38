package com.lansano.stockmonitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** 站点抓取用的 GET（HttpURLConnection）：可重试、跟随跳转、正文按 UTF-8 解码。 */
public final class Http {

    private Http() {}

    /** 最多 tries 次；非 2xx 记为失败 "HTTP <code> @ <url>"，末次失败原样抛出。 */
    public static String get(String url, Map<String, String> headers, int tries) throws Exception {
        Exception last = null;
        for (int i = 0; i < Math.max(1, tries); i++) {
            if (i > 0) Thread.sleep(500L * i);
            try {
                return new String(getBytes(url, headers), StandardCharsets.UTF_8);
            } catch (Exception e) { last = e; }
        }
        throw last;
    }

    /** 单次 GET，返回正文字节。 */
    public static byte[] getBytes(String url, Map<String, String> headers) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", Fetchers.UA);
            if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code + " @ " + url);
            try (InputStream in = conn.getInputStream()) { return readAll(in); }
        } finally { conn.disconnect(); }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
