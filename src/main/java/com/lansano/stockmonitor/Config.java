/*
 * Keeps the app settings as one JSON object in config.json under the app's files directory. load
 * reads and parses the file, removes notify.webhook and the top-level "wan" key, repairs
 * watch-list names and keys whose UTF-8 bytes were read as Latin-1, adds two site entries when
 * absent and deletes "tobaccojp". If the file is missing or any read or parse step throws, it
 * falls back to defaults() and writes those over the file. load and save are synchronized on the
 * instance, so calls through one Config do not interleave, and save writes indented UTF-8 JSON.
 */
package com.lansano.stockmonitor;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 配置文件 getFilesDir/config.json（加载时自动移除 webhook 字段）。
 */
public final class Config {
    private final Context ctx;
    private final File file;

    public Config(Context ctx) {
        // The application context is kept so a long-lived Config does not pin an activity.
        this.ctx = ctx.getApplicationContext();
        this.file = new File(this.ctx.getFilesDir(), "config.json");
    }

    public File getFile() { return file; }

    /**
     * Default setup: a 180-second interval both at top level and in an 08:00–23:00 schedule, seven
     * enabled sites, desktop and sound notifications on, and an empty watch list and hidden-key
     * list.
     */
    public static JSONObject defaults() {
        try {
            JSONObject c = new JSONObject();
            c.put("interval_seconds", 180);
            JSONObject sch = new JSONObject();
            sch.put("start", "08:00");
            sch.put("end", "23:00");
            sch.put("interval_seconds", 180);
            c.put("schedule", sch);
            JSONObject sites = new JSONObject();
            sites.put("sakuragou",  site("樱花", "sakuragou", 1, new JSONArray().put(2683)));
            sites.put("ribenbaicao", site("百草", "baicao",     1, new JSONArray().put(1)));
            JSONArray ftype = new JSONArray();
            JSONObject ft = new JSONObject();
            ft.put("goods_type", 3);
            ft.put("ftype", 4);
            ftype.put(ft);
            // Unlike the other sites, this entry's category list holds goods_type/ftype objects
            // rather than numeric ids.
            sites.put("ribenyan",   site("花沢", "ribenyan",   1, ftype));
            sites.put("kasugashoji", site("春日", "woocommerce", 1, new JSONArray().put(14164)));
            sites.put("asuka",      site("飞鸟", "asuka",      1, new JSONArray().put(100005)));
            sites.put("lanshan",    site("岚山", "lanshan",    1, new JSONArray().put(136)));
            // This is the only default entry with a price divisor of 100; all others use 1.
            sites.put("huasheng",   site("华盛", "huasheng",   100, new JSONArray().put(84)));
            c.put("sites", sites);
            JSONObject notify = new JSONObject();
            notify.put("desktop", true);
            notify.put("sound", true);
            notify.put("watch_list", new JSONArray());
            c.put("notify", notify);
            c.put("hidden_keys", new JSONArray());
            c.put("show_status_bar", false);
            return c;
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Every generated entry starts enabled.
     */
    private static JSONObject site(String name, String kind, int div, JSONArray cats) {
        try {
            JSONObject s = new JSONObject();
            s.put("enabled", true);
            s.put("name", name);
            s.put("kind", kind);
            s.put("category_ids", cats);
            s.put("price_divisor", div);
            return s;
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    public synchronized JSONObject load() {
        try {
            if (file.exists()) {
                // The buffer is sized from the file length and filled in a loop, because a single
                // read may return fewer bytes; new String uses off, so a file that shrinks
                // mid-read still decodes only what was read.
                byte[] buf = new byte[(int) file.length()];
                FileInputStream in = new FileInputStream(file);
                int off = 0;
                try {
                    while (off < buf.length) {
                        int n = in.read(buf, off, buf.length - off);
                        if (n < 0) break;
                        off += n;
                    }
                } finally { in.close(); }
                String s = new String(buf, 0, off, StandardCharsets.UTF_8);
                JSONObject c = new JSONObject(s);
                JSONObject n = c.optJSONObject("notify");
                if (n != null) {
                    // These removals and repairs change only the in-memory object; they reach disk
                    // only when something later calls save.
                    n.remove("webhook");
                    // 自愈已存盘的 mojibake 中文
                    JSONArray wl = n.optJSONArray("watch_list");
                    if (wl != null) {
                        for (int i = 0; i < wl.length(); i++) {
                            JSONObject item = wl.optJSONObject(i);
                            if (item == null) continue;
                            String name = item.optString("name", "");
                            String key = item.optString("key", "");
                            // Keys are repaired as well as names, because check looks products up
                            // in Store by key.
                            String fn = fixMojibake(name);
                            if (!fn.equals(name)) item.put("name", fn);
                            String fk = fixMojibake(key);
                            if (!fk.equals(key)) item.put("key", fk);
                        }
                    }
                }
                // sites 里缺 kasugashoji / huasheng 时补默认项，已有的不覆盖
                try {
                    // has() tests only presence, so an existing entry keeps its user edits,
                    // including enabled=false.
                    JSONObject sj = c.optJSONObject("sites");
                    if (sj != null && !sj.has("kasugashoji")) {
                        sj.put("kasugashoji", site("春日", "woocommerce", 1, new JSONArray().put(14164)));
                    }
                    if (sj != null && !sj.has("huasheng")) {
                        sj.put("huasheng", site("华盛", "huasheng", 100, new JSONArray().put(84)));
                    }
                } catch (Exception ignore) {}
                // tobaccojp 从 sites 里删掉并存盘，不报错
                try {
                    JSONObject sj = c.optJSONObject("sites");
                    if (sj != null && sj.has("tobaccojp")) {
                        sj.remove("tobaccojp");
                        // The save runs before "wan" is removed, so the file written here still
                        // holds that key but already has every earlier change.
                        save(c);
                    }
                } catch (Exception ignore) {}
                c.remove("wan");
                return c;
            }
        } catch (Exception ignore) {}
        // Reached when the file is absent or anything above threw; a file that cannot be parsed is
        // replaced by defaults, and a save failure here propagates out of load.
        JSONObject c = defaults();
        save(c);
        return c;
    }

    /** Latin-1 字节序列若是 UTF-8 字节码，重解码回中文。ASCII 不动。 */
    private static String fixMojibake(String s) {
        // Null and empty strings are returned unchanged.
        if (s == null || s.isEmpty()) return s;
        // A string that already contains CJK ideographs is taken as correct.
        if (hasCjk(s)) return s;
        try {
            // Latin-1 maps each char up to 0xFF to one byte, so decoding those bytes as UTF-8
            // undoes one wrong Latin-1 read.
            String fixed = new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            // Invalid UTF-8 yields U+FFFD, which marks the guess as wrong.
            if (fixed.indexOf(0xFFFD) >= 0) return s;
            if (fixed.equals(s)) return s;
            if (hasCjk(fixed)) return fixed;
            // 重解码后 0xC0–0xFF 范围的字符变少才采用
            int before = 0, after = 0;
            // Example: "Ã©" (0xC3, 0xA9) decodes to "é" (0xE9); before counts 1 and after counts
            // 1, so the original is kept.
            for (int i = 0; i < s.length(); i++) if (s.charAt(i) >= 0xC0 && s.charAt(i) <= 0xFF) before++;
            for (int i = 0; i < fixed.length(); i++) if (fixed.charAt(i) >= 0xC0 && fixed.charAt(i) <= 0xFF) after++;
            return after < before ? fixed : s;
        } catch (Exception e) { return s; }
    }

    private static boolean hasCjk(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only the basic CJK Unified Ideographs block counts; kana or Hangul alone do not.
            if (c >= 0x4E00 && c <= 0x9FFF) return true;
        }
        return false;
    }

    public synchronized void save(JSONObject c) {
        try {
            // Indent of 2 keeps the file readable by hand.
            String s = c.toString(2);
            // FileOutputStream truncates, so each save replaces the whole file, and any failure
            // surfaces as a RuntimeException.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(s.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) { throw new RuntimeException(e); }
    }
}
