/*
 * Downloads product images from an allow-listed set of hosts, caches the raw bytes per URL and
 * derived thumbnails per product key, and serves them through MiniHttp. Every lookup checks memory
 * first, then sharded files on disk, then a per-URL failure window, and only then downloads under
 * a per-URL lock and a global semaphore. The two in-memory maps, the failure map and the lock map
 * are shared by request threads, the warm-up pool and the background prune and trim threads.
 * Warm-up and pruning take the current product list and run on their own threads.
 */
package com.lansano.stockmonitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 图片服务:
 * 1. 商品图按 key 缓存 (kasugashoji 的图先裁白边再做缩略图)
 * 2. 原图按 URL 缓存, 多个商品共用一张图
 * 3. 内存缓存上限 1200 商品 + 800 URL
 * 4. 文件系统分片: ab/hash.bin
 * 5. 失败熔断 6h
 */
public final class ImageCache {
    /**
     * A download goes ahead only if the URL host equals an entry or ends with "." plus an entry;
     * any other host is marked failed without a request.
     */
    private static final String[] ALLOW = new String[] {
        "ribenbaicao.com","www.sakuragou.com","sakuragou.com","ribenyan.com",
        "www.ribenyan.com","www.ribenkouliang.com","ribenkouliang.com",
        "asuka-market-files.s3.ap-northeast-1.amazonaws.com","asuka-market.com",
        "kasugashoji.net","www.kasugashoji.net",
        "www.huashengyansi.cv","huashengyansi.cv"
    };

    /**
     * Edge length in pixels; warm-up always builds thumbnails at this size, whatever size a later
     * request asks for.
     */
    private static final int DEF_THUMB_SIZE = 132;
    private static final int DEF_WARM_PER_SITE = 40;
    private static final int DEF_MEM_GOODS_MAX = 1200;
    private static final int DEF_MEM_URL_MAX = 800;
    private static final int DEF_DISK_URL_MAX = 3000;
    /**
     * 6 × 3,600,000 ms = 21,600,000 ms, the time a failed URL is refused before another download
     * is tried.
     */
    private static final long DEF_FAIL_TTL = 6L * 3600_000L;
    private static int memGoodsMax() { return DEF_MEM_GOODS_MAX; }
    private static int memUrlMax() { return DEF_MEM_URL_MAX; }
    private static int diskUrlMax() { return DEF_DISK_URL_MAX; }
    private static long failTtl() { return DEF_FAIL_TTL; }
    /** 缩略图目标宽度;预热时磁盘缓存的商品图就是这个尺寸 */
    public static int thumbSize() { return DEF_THUMB_SIZE; }

    /**
     * Each file lives under a two-hex-character subfolder of one of these, named by the SHA-256 of
     * its key or URL.
     */
    private final File goodsDir, urlDir;
    /**
     * Both maps keep insertion order, so trimMem drops the earliest inserted entry; a get does not
     * move an entry. Each map is guarded by synchronizing on the map itself.
     */
    private final LinkedHashMap<String, byte[]> goodsMem = new LinkedHashMap<>();
    private final LinkedHashMap<String, byte[]> urlMem = new LinkedHashMap<>();
    /**
     * URL to the epoch-millisecond time its failure window ends.
     */
    private final ConcurrentHashMap<String, Long> failMap = new ConcurrentHashMap<>();
    /**
     * One monitor object per URL, so only one thread at a time downloads a given URL while other
     * threads wait and then reuse its result.
     */
    private final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

    /** 限制并发回源 HTTP 数 = 8 */
    private final Semaphore sem = new Semaphore(8);

    /**
     * Counts completed file writes; every 100th write starts trimDisk.
     */
    private volatile int diskWrites = 0;

    private static volatile ImageCache instance;

    private ImageCache(Context ctx) {
        // The application context's cache directory is used, so the singleton never holds the
        // caller's context.
        File root = new File(ctx.getApplicationContext().getCacheDir(), "图片缓存");
        this.goodsDir = new File(root, "商品图");
        this.urlDir = new File(root, "原图");
        // A failure here is ignored because writeFile creates missing parent folders before every
        // write.
        try { goodsDir.mkdirs(); urlDir.mkdirs(); } catch (Throwable ig) {}
    }

    /**
     * Double-checked lazy singleton; the volatile field makes the fully built instance visible to
     * other threads. The context only matters on the first call.
     */
    public static ImageCache get(Context ctx) {
        if (instance == null) {
            synchronized (ImageCache.class) {
                if (instance == null) instance = new ImageCache(ctx);
            }
        }
        return instance;
    }

    /** 返回该商品/URL 对应的图片字节,没有则 404 */
    public void serve(MiniHttp.Response res, String keyHint, String url, int want) throws Exception {
        // The result is null only when neither the product cache nor the URL gives usable bytes;
        // the reply is then an empty 404.
        byte[] out = getThumbBytes(keyHint, url, want);
        if (out == null) { res.send(404, new byte[0], "text/plain"); return; }
        res.send(200, out, sniff(out));
    }

    /** 取缩略图字节;生成不了缩略图时退回原图字节 */
    public byte[] getThumbBytes(String keyHint, String url, int want) {
        byte[] out = null;
        // Without a key of the form name:id, the product cache is neither read nor written, and
        // only the URL cache is used.
        if (validKey(keyHint)) out = goodsGet(keyHint);
        if (out == null && url != null && url.length() > 0) {
            byte[] raw = fetchUrl(url);
            // Bodies of 64 bytes or fewer count as unusable here and in every other cache check.
            if (raw != null && raw.length > 64) {
                // A requested size below 32 skips thumbnailing; when thumb returns null, the raw
                // image is served and stored as a .raw product file.
                byte[] t = (want >= 32) ? thumb(raw, want, isCroppedSite(keyHint)) : null;
                out = (t != null) ? t : raw;
                if (validKey(keyHint)) goodsPut(keyHint, out, t != null ? "image/jpeg" : sniff(raw), t != null);
            }
        }
        return out;
    }

    // ===== 商品图（磁盘按需缓存 + 内存缓存） =====
    private byte[] goodsGet(String key) {
        // Lookup order is memory, then the .jpg thumbnail file, then the .raw file; a disk hit is
        // copied into memory.
        synchronized (goodsMem) { byte[] b = goodsMem.get(key); if (b != null) return b; }
        byte[] b = readFile(goodsPath(key, ".jpg"));
        if (b == null) b = readFile(goodsPath(key, ".raw"));
        if (b == null || b.length <= 64) return null;
        synchronized (goodsMem) { goodsMem.put(key, b); trimMem(goodsMem, memGoodsMax()); }
        return b;
    }
    private void goodsPut(String key, byte[] bytes, String type, boolean thumbed) {
        if (key == null || bytes == null || bytes.length <= 64) return;
        synchronized (goodsMem) { goodsMem.put(key, bytes); trimMem(goodsMem, memGoodsMax()); }
        String ext = thumbed ? ".jpg" : ".raw";
        File p = goodsPath(key, ext);
        // An existing file is never overwritten, but the memory entry above is always replaced.
        if (p.exists() && p.length() > 64) return; // 已有则不覆盖
        writeOnce(p, bytes);
    }
    private File goodsPath(String key, String ext) {
        String h = goodsHash(key);
        // A hash beginning "3f" gives goodsDir/3f/<hash>.jpg.
        return new File(new File(goodsDir, h.substring(0, 2)), h + ext);
    }
    /** 裁边站点的 key 加后缀,与未裁边的缓存区分开 */
    private static String goodsHash(String key) {
        // The suffix changes the hash, so cropped kasugashoji thumbnails never reuse files cached
        // for the same key without cropping.
        return sha256((key != null && key.startsWith("kasugashoji:")) ? (key + "#crop2") : key);
    }
    private static boolean isCroppedSite(String key) {
        return key != null && key.startsWith("kasugashoji:");
    }

    /**
     * 把磁盘上不在任何 products[].key 里的商品图删掉。
     * 商品少于 50 个时不动手,避免抓取失败时误删仍在用的图。
     */
    public void pruneGoods(JSONArray products) {
        // Fewer than 50 products is taken as an incomplete list, and nothing is deleted.
        if (products == null || products.length() < 50) return;
        new Thread(() -> {
            try {
                HashSet<String> alive = new HashSet<>();
                for (int i = 0; i < products.length(); i++) {
                    JSONObject p = products.optJSONObject(i);
                    if (p == null) continue;
                    String k = p.optString("key", "");
                    if (!k.isEmpty()) alive.add(goodsHash(k));
                }
                // Duplicate keys collapse into one hash, so this check counts distinct products.
                if (alive.size() < 50) return;
                int del = 0;
                File[] dirs = goodsDir.listFiles();
                if (dirs == null) return;
                for (File d : dirs) {
                    if (!d.isDirectory()) continue;
                    File[] fs = d.listFiles();
                    if (fs == null) continue;
                    for (File f : fs) {
                        String n = f.getName();
                        int dot = n.lastIndexOf('.');
                        // The extension is dropped so .jpg and .raw files of a live key both
                        // match; any file whose base name is not a live hash is deleted.
                        String h = dot > 0 ? n.substring(0, dot) : n;
                        if (!alive.contains(h) && f.delete()) del++;
                    }
                    File[] left = d.listFiles();
                    // Shard folders left empty are removed; goodsPath's writes recreate them
                    // through writeFile.
                    if (left != null && left.length == 0) d.delete();
                }
                if (del > 0) RunLog.w("图片", "清理下架商品图 " + del + " 张");
            } catch (Throwable ig) {}
        }, "img-prune").start();
    }

    // ===== 原图（URL 级缓存, 多个 SKU 共用一张图） =====
    private byte[] fetchUrl(String url) {
        // 1. 内存命中
        byte[] hot = memGet(url);
        // The memory hit is checked before the failure window, so cached bytes are still returned
        // during one.
        if (hot != null) return hot;
        // 2. 磁盘命中
        byte[] disk = readFile(urlPath(url));
        if (disk != null && disk.length > 64) {
            memPut(urlMem, url, disk, memUrlMax());
            return disk;
        }
        // 3. 失败熔断
        Long expire = failMap.get(url);
        if (expire != null) {
            // An expired entry is removed so this call can try the download again.
            if (expire > System.currentTimeMillis()) return null;
            else failMap.remove(url);
        }
        // 4. 锁
        Object lock = locks.get(url);
        if (lock == null) {
            // The lookup is repeated under the map monitor so two racing threads get the same lock
            // object. Once the map passes 2000 entries it is emptied to bound its size, and later
            // callers get new lock objects.
            synchronized (locks) {
                lock = locks.get(url);
                if (lock == null) { lock = new Object(); locks.put(url, lock); }
                if (locks.size() > 2000) locks.clear();
            }
        }
        synchronized (lock) {
            // A thread that waited on the lock rechecks memory, disk and failure state, because
            // the thread before it may have just filled or failed this URL.
            byte[] again = memGet(url);
            if (again != null) return again;
            again = readFile(urlPath(url));
            if (again != null && again.length > 64) {
                memPut(urlMem, url, again, memUrlMax());
                return again;
            }
            Long ex2 = failMap.get(url);
            if (ex2 != null && ex2 > System.currentTimeMillis()) return null;
            // 5. 真正下载
            try {
                URL u = new URL(url);
                String host = u.getHost().toLowerCase(Locale.ROOT);
                boolean ok = false;
                for (String h : ALLOW) {
                    // The leading dot matters: "img.example.com" matches the entry "example.com",
                    // but "badexample.com" does not.
                    if (host.equals(h) || host.endsWith("." + h)) { ok = true; break; }
                }
                if (!ok) { markFail(url); return null; }

                // 阿里云 OSS 图:加 x-oss-process 参数,直接取缩放后的图
                String finalUrl = url;
                if (host.contains("oss-cn-hangzhou.aliyuncs.com") && finalUrl.indexOf("x-oss-process") < 0) {
                    finalUrl = finalUrl + "?x-oss-process=image/resize,w_160,q_70";
                }

                // The Referer is the root of the same host the image is fetched from.
                String ref = "https://" + host + "/";
                Map<String, String> hd = new HashMap<>();
                hd.put("Accept", "image/avif,image/webp,image/*,*/*;q=0.8");
                hd.put("Referer", ref);
                hd.put("Accept-Language", "ja,en;q=0.8,zh-CN;q=0.6");

                byte[] body;
                // At most 8 downloads run at once across all URLs, and the permit is released even
                // when getBytes throws.
                sem.acquire();
                try { body = Http.getBytes(finalUrl, hd); } finally { sem.release(); }
                if (body != null && body.length > 64) {
                    memPut(urlMem, url, body, memUrlMax());
                    // Memory and disk entries are keyed by the original URL, not by finalUrl.
                    writeFile(urlPath(url), body);
                    return body;
                }
                markFail(url);
                return null;
            } catch (Throwable e) {
                // Any exception, including a malformed URL, starts the 6-hour failure window.
                markFail(url); return null;
            }
        }
    }
    private File urlPath(String url) {
        String h = sha256(url);
        // The .bin extension is what listBins looks for when trimDisk counts URL files.
        return new File(new File(urlDir, h.substring(0, 2)), h + ".bin");
    }

    // ===== 预热：各站点并发预抓取商品图 =====
    private static int warmPerSite() { return DEF_WARM_PER_SITE; }
    private volatile boolean warming = false;
    public void warm(JSONArray products) {
        // Returns at once while a previous run is still active; the flag is cleared in the finally
        // block below.
        if (products == null || products.length() == 0 || warming) return;
        warming = true;
        new Thread(() -> {
            // 12 workers run warmOne, and each download inside still needs one of the 8 semaphore
            // permits.
            ExecutorService pool = Executors.newFixedThreadPool(12);
            try {
                // 按站点分组:每站点只预热前 warmPerSite() 张
                LinkedHashMap<String, List<JSONObject>> bySite = new LinkedHashMap<>();
                for (int i = 0; i < products.length(); i++) {
                    JSONObject p = products.optJSONObject(i);
                    if (p == null) continue;
                    String k = p.optString("key", ""), img = p.optString("image", "");
                    if (!validKey(k) || img.length() == 0) continue;
                    // Products whose image is already in memory or on disk are skipped, and a disk
                    // hit is loaded into memory along the way.
                    if (goodsGet(k) != null) continue; // 已有缓存,无需预热
                    String site = p.optString("site", "");
                    List<JSONObject> g = bySite.get(site);
                    if (g == null) { g = new ArrayList<>(); bySite.put(site, g); }
                    // Each site gets at most 40 products; products with no site field share the ""
                    // group.
                    if (g.size() < warmPerSite()) g.add(p);
                }
                // 轮询站点、按索引派发任务,让各站点交替进入线程池
                int maxN = 0;
                for (List<JSONObject> g : bySite.values()) maxN = Math.max(maxN, g.size());
                // Tasks are queued round-robin by index: with site A holding 3 products and site B
                // holding 1, the order is A0, B0, A1, A2.
                for (int n = 0; n < maxN; n++) {
                    for (List<JSONObject> g : bySite.values()) {
                        if (n >= g.size()) continue;
                        final JSONObject p = g.get(n);
                        try { pool.execute(() -> warmOne(p)); } catch (Throwable e) {}
                    }
                }
            } catch (Throwable ig) {
            } finally {
                pool.shutdown();
                // After 90 seconds the flag is cleared even if queued tasks are still running,
                // because shutdown does not stop them.
                try { pool.awaitTermination(90, TimeUnit.SECONDS); } catch (InterruptedException e) {}
                warming = false;
            }
        }, "img-warm").start();
    }
    private void warmOne(JSONObject p) {
        try {
            String k = p.optString("key", ""), img = p.optString("image", "");
            // Checked again because a request may have cached this product after it was queued.
            if (!validKey(k) || img.length() == 0 || goodsGet(k) != null) return;
            byte[] raw = fetchUrl(img);
            if (raw == null || raw.length <= 64) return;
            // Fixed at thumbSize(), so warmed product files all have the same size.
            byte[] t = thumb(raw, thumbSize(), isCroppedSite(k)); // 裁边与 getThumbBytes 保持一致
            if (t != null) goodsPut(k, t, "image/jpeg", true);
            else goodsPut(k, raw, sniff(raw), false);
        } catch (Throwable ig) {}
    }

    // ===== 工具 =====
    private static boolean validKey(String k) {
        // Accepts keys such as "abc_1:item-9.2"; keys with spaces, slashes or a second colon fail.
        return k != null && k.matches("^[A-Za-z0-9_]+:[A-Za-z0-9_.\\-]+$");
    }
    /**
     * Reads the leading file signature: PNG, RIFF (reported as WebP) and GIF; anything else is
     * reported as JPEG.
     */
    private static String sniff(byte[] b) {
        if (b.length >= 4 && b[0] == (byte)0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length >= 4 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F') return "image/webp";
        if (b.length >= 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        return "image/jpeg";
    }

    /** 生成宽 maxEdge 的 JPEG 缩略图;图本就不大、解码失败或压出来不比原图小时返回 null */
    private static byte[] thumb(byte[] raw, int maxEdge) {
        return thumb(raw, maxEdge, false);
    }

    /** cropWhite: 先裁掉白边,再缩放到两边都不小于 maxEdge 并居中裁成 maxEdge×maxEdge */
    private static byte[] thumb(byte[] raw, int maxEdge, boolean cropWhite) {
        Bitmap bm = null, work = null, scaled = null, small = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(raw, 0, raw.length, opts);
            int iw = opts.outWidth, ih = opts.outHeight;
            if (iw <= 0 || ih <= 0) return null;
            // 不裁边且原图不超过目标尺寸:不生成缩略图
            if (!cropWhite && iw <= maxEdge && ih <= maxEdge * 2) return null;
            int sample = 1;
            if (!cropWhite) {
                while (iw / (sample * 2) >= maxEdge && ih / (sample * 2) >= maxEdge * 2) sample *= 2;
            }
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sample;
            bm = BitmapFactory.decodeByteArray(raw, 0, raw.length, opts);
            if (bm == null) return null;
            work = bm;
            if (cropWhite) {
                work = trimWhite(bm);
                // The larger scale factor makes both sides at least maxEdge: a 300×200 trimmed
                // image gets 0.66, becomes 198×132, and is cropped from x=33, y=0.
                float sc = Math.max((float) maxEdge / work.getWidth(), (float) maxEdge / work.getHeight());
                int nw = Math.max(maxEdge, Math.round(work.getWidth() * sc));
                int nh = Math.max(maxEdge, Math.round(work.getHeight() * sc));
                scaled = Bitmap.createScaledBitmap(work, nw, nh, true);
                // 居中裁出正方形
                small = Bitmap.createBitmap(scaled, (nw - maxEdge) / 2, (nh - maxEdge) / 2, maxEdge, maxEdge);
            } else {
                float ratio = (float) maxEdge / work.getWidth();
                // For a 250×200 image at edge 132: ratio 0.528, so nh = round(105.6) = 106.
                int nh = Math.max(1, Math.round(work.getHeight() * ratio));
                small = Bitmap.createScaledBitmap(work, maxEdge, nh, true);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            small.compress(Bitmap.CompressFormat.JPEG, 82, out);
            byte[] r = out.toByteArray();
            // 缩略图不比原图小就不用它
            return (r.length > 64 && r.length < raw.length) ? r : null;
        } catch (Throwable e) {
            return null;
        } finally {
            // The identity checks stop a bitmap from being recycled twice when a create call
            // returned the same object it was given.
            if (scaled != null && scaled != small) scaled.recycle();
            if (work != null && work != bm) work.recycle();
            if (small != null) small.recycle();
            if (bm != null) bm.recycle();
        }
    }

    /** 裁掉四周白边:扫描前景像素(α>40 且不全白),外接框外扩 4%。
     *  全白或本就占满画面时原样返回。 */
    private static Bitmap trimWhite(Bitmap src) {
        try {
            int w = src.getWidth(), h = src.getHeight();
            if (w < 16 || h < 16) return src;
            // Copies all w×h ARGB pixels into one int array, so memory use grows with the decoded
            // image size.
            int[] px = new int[w * h];
            src.getPixels(px, 0, w, 0, 0, w, h);
            int minX = w, minY = h, maxX = -1, maxY = -1;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = px[y * w + x];
                    int a = (c >>> 24) & 0xff, r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                    // A pixel counts as content if its alpha is above 40 and any colour channel is
                    // below 238; near-white and transparent pixels are margin.
                    if (a > 40 && (r < 238 || g < 238 || b < 238)) {
                        if (x < minX) minX = x;
                        if (x > maxX) maxX = x;
                        if (y < minY) minY = y;
                        if (y > maxY) maxY = y;
                    }
                }
            }
            if (maxX < 0) return src; // 全白:不动
            int cw = maxX - minX + 1, ch = maxY - minY + 1;
            // Content covering 96% or more of both sides is left uncropped.
            if (cw >= w * 0.96 && ch >= h * 0.96) return src; // 本就占满:不裁
            // Content from x=100 to 299 in a 500-pixel width gives cw 200 and padX 8, so rx = 92
            // and rw = 216; the padding is clamped to the image bounds.
            int padX = Math.max(2, Math.round(cw * 0.04f)), padY = Math.max(2, Math.round(ch * 0.04f));
            int rx = Math.max(0, minX - padX), ry = Math.max(0, minY - padY);
            int rw = Math.min(w - rx, cw + padX * 2), rh = Math.min(h - ry, ch + padY * 2);
            return Bitmap.createBitmap(src, rx, ry, rw, rh);
        } catch (Throwable e) {
            return src;
        }
    }

    private byte[] memGet(String url) {
        synchronized (urlMem) { return urlMem.get(url); }
    }
    /**
     * Locks on the map passed in, the same monitor that goodsGet and goodsPut use for goodsMem.
     */
    private static void memPut(LinkedHashMap<String, byte[]> m, String k, byte[] v, int max) {
        synchronized (m) {
            m.put(k, v);
            trimMem(m, max);
        }
    }
    /**
     * Removes entries in insertion order until the size is back at the limit.
     */
    private static void trimMem(LinkedHashMap<String, byte[]> m, int max) {
        while (m.size() > max) {
            Iterator<String> it = m.keySet().iterator();
            if (!it.hasNext()) break;
            it.next(); it.remove();
        }
    }
    private void markFail(String url) {
        // Overwriting an existing entry restarts the window from now.
        failMap.put(url, System.currentTimeMillis() + failTtl());
        // Above 4000 entries, only expired ones are removed, so the map can stay large while many
        // failures are still active.
        if (failMap.size() > 4000) {
            long now = System.currentTimeMillis();
            for (Map.Entry<String, Long> e : failMap.entrySet())
                if (e.getValue() <= now) failMap.remove(e.getKey());
        }
    }

    private static byte[] readFile(File f) {
        try {
            // Missing files and files under 64 bytes both read as null.
            if (!f.exists() || f.length() < 64) return null;
            byte[] b = new byte[(int) f.length()];
            FileInputStream in = new FileInputStream(f);
            try {
                int off = 0;
                // Loops because a single read may return fewer bytes than asked; stops early at
                // end of stream.
                while (off < b.length) { int n = in.read(b, off, b.length - off); if (n < 0) break; off += n; }
            } finally { in.close(); }
            return b;
        } catch (Throwable e) { return null; }
    }
    private void writeOnce(File f, byte[] b) {
        if (f.exists()) return;
        writeFile(f, b);
    }
    private void writeFile(File f, byte[] b) {
        try {
            File parent = f.getParentFile();
            if (parent != null) parent.mkdirs();
            // Writing to a temporary file and then renaming it means readers never see a
            // half-written image; if the target appeared meanwhile, the temporary file is deleted.
            File tmp = new File(parent, "tmp_" + System.nanoTime());
            FileOutputStream out = new FileOutputStream(tmp);
            try { out.write(b); out.flush(); } finally { out.close(); }
            if (f.exists()) tmp.delete();
            else tmp.renameTo(f);
            diskWrites++;
            // Only URL-cache trimming is triggered here, even when the write was a product file.
            if (diskWrites % 100 == 0) trimDisk();
        } catch (Throwable ig) {}
    }
    private void trimDisk() {
        new Thread(() -> {
            try {
                List<File> files = new ArrayList<>();
                listBins(urlDir, files);
                if (files.size() <= diskUrlMax()) return;
                files.sort(Comparator.comparingLong(File::lastModified));   // 最旧的先删
                // 300 extra files are removed to leave headroom: 3500 files gives 800 deletions,
                // leaving 2700.
                int toDel = files.size() - diskUrlMax() + 300;
                for (int i = 0; i < toDel; i++) files.get(i).delete();
            } catch (Throwable ig) {}
        }, "img-trim").start();
    }
    /**
     * Walks the shard folders recursively and collects only .bin files.
     */
    private static void listBins(File dir, List<File> out) {
        File[] arr = dir.listFiles();
        if (arr == null) return;
        for (File f : arr) {
            if (f.isDirectory()) listBins(f, out);
            else if (f.getName().endsWith(".bin")) out.add(f);
        }
    }
    private static String sha256(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // 32 digest bytes become 64 lowercase hex characters, and the first two name the shard
            // folder.
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Throwable e) {
            // If SHA-256 is unavailable, the string's hashCode in hex is used instead.
            return Integer.toHexString(s.hashCode());
        }
    }
}
