/*
 * Decides which watch-list products count as restocked, by looking up each watch item's key in
 * Store and comparing the product's previous and current quantities. check walks
 * cfg.notify.watch_list and skips blank keys, unknown products and keys outside an optional site
 * prefix. On a first poll it only logs a baseline. A hit needs previous quantity 0, current
 * quantity at least RESTOCK_MIN_QTY and a nonzero in_stock flag, and the meta entry
 * "notified:<key>" stops a key from firing twice. coldStartWatchInStock lists stocked watch items
 * without that lock, and markHighlightIfRestock applies the restock test to any product and stamps
 * "hl:<key>".
 */
package com.lansano.stockmonitor;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 关注清单补货判定。
 *
 * 规则：
 *   - 触发 = 上轮数量为 0
 *   - 且本轮 qty ≥ 5
 *   - 且有货（in_stock!=0 且 qty>0）
 *   - 去重：meta["notified:<key>"]，已通知过的 key 不再报
 *   - 清单为空或商品已不存在 → 不通知
 *   - 首轮只建基线，不通知
 */
public final class Alerts {
    /**
     * All three checks read product records and meta flags through this Store.
     */
    private final Store store;
    public Alerts(Context ctx) { this.store = Store.get(ctx); }

    /**
     * Builds a new formatter on each call because SimpleDateFormat is not thread-safe; the result
     * is the value written into hl:<key> stamps.
     */
    public static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()); }

    /**
     * A null filter means every watch item is judged, whatever its site prefix.
     */
    public JSONArray check(JSONObject cfg, boolean firstPoll) throws Exception {
        return check(cfg, firstPoll, null);
    }

    /**
     * @param siteFilter  非空则只判定 key 以 "siteFilter:" 开头的 watch_list 项
     */
    public JSONArray check(JSONObject cfg, boolean firstPoll, String siteFilter) throws Exception {
        JSONArray out = new JSONArray();
        JSONObject notify = cfg.optJSONObject("notify");
        if (notify == null) { RunLog.w("判定", "跳过 | 原因=无notify配置"); return out; }
        JSONArray wl = notify.optJSONArray("watch_list");
        // Missing config and an empty list both return an empty array rather than null, so callers
        // can always iterate the result.
        if (wl == null || wl.length() == 0) { RunLog.w("判定", "跳过 | 原因=清单为空"); return out; }
        RunLog.w("判定", "开始 | 站点=" + (siteFilter == null ? "全部" : siteFilter) + " 清单数=" + wl.length() + " 首轮=" + firstPoll);

        for (int i = 0; i < wl.length(); i++) {
            JSONObject item = wl.optJSONObject(i);
            if (item == null) continue;
            String key = item.optString("key", "").trim();
            if (key.isEmpty()) { RunLog.w("判定", "跳过项 | 原因=空key idx=" + i); continue; }
            // The colon is appended, so filter "a" matches "a:12" but not "ab:12".
            if (siteFilter != null && !key.startsWith(siteFilter + ":")) continue;
            JSONObject p = store.productByKey(key);
            if (p == null) { RunLog.w("判定", "未命中 | key=" + key + " 原因=商品已不存在"); continue; }

            Object qv = p.opt("qty");
            // Anything that is not a JSON number counts as 0, so the string "7" gives 0, and 7.9
            // truncates to 7.
            int qty = (qv instanceof Number && !(qv instanceof Boolean)) ? ((Number) qv).intValue() : 0;
            // Both the flag and a positive quantity are required, so in_stock=1 with qty 0 still
            // counts as out of stock.
            boolean inStock = (p.optInt("in_stock", 0) != 0) && qty > 0;
            Object pv = p.opt("prev_qty");
            int prev = (pv instanceof Number && !(pv instanceof Boolean)) ? ((Number) pv).intValue() : 0;
            // Site prefers the product record and name prefers the watch item.
            String site = p.optString("site", item.optString("site", ""));
            String name = item.optString("name", p.optString("name", ""));

            // 首轮只记录基线，不通知
            if (firstPoll) {
                RunLog.w("判定", "基线 | site=" + site + " name=" + name + " key=" + key
                        + " 数量=" + prev + "→" + qty + " 结果=不报(首轮)");
                continue;
            }
            // Example: prev 0, qty 6, in_stock 1 fires; prev 0, qty 4 is logged as below 5; prev 3
            // is logged as non-zero last round, because the reason checks prev first.
            if (prev == 0 && qty >= RESTOCK_MIN_QTY && inStock) {
                // 去重：同一 key 只通知一次
                String ak = "notified:" + key;
                if ("1".equals(store.metaGet(ak, ""))) {
                    RunLog.w("判定", "未触发 | site=" + site + " name=" + name + " key=" + key
                            + " 数量=" + prev + "→" + qty + " 原因=已通知锁");
                    continue;
                }
                // The lock is written before the result is built, so from here on the key counts
                // as notified.
                store.metaSet(ak, "1");
                RunLog.w("判定", "触发 | site=" + site + " name=" + name + " key=" + key
                        + " 数量=" + prev + "→" + qty + " 结果=发通知");
                JSONObject r = new JSONObject();
                r.put("key", key);
                r.put("site", site);
                r.put("name", name);
                r.put("desc", p.optString("desc", ""));
                r.put("price", p.optDouble("price", 0));
                r.put("currency", p.optString("currency", ""));
                r.put("url", p.optString("url", ""));
                r.put("qty", qty);
                // Because prev is 0 on this path, the restock amount shown equals qty, e.g. "0 →
                // 6" with restock 6.
                r.put("stock_text", "库存 " + prev + " → " + qty + "（补货 " + qty + "）");
                out.put(r);
            } else {
                RunLog.w("判定", "未触发 | site=" + site + " name=" + name + " key=" + key
                        + " 数量=" + prev + "→" + qty + " 在售=" + inStock
                        + " 原因=" + (prev != 0 ? "上轮非0" : qty < RESTOCK_MIN_QTY ? "本轮<" + RESTOCK_MIN_QTY : "不在售"));
            }
        }
        return out;
    }

    /**
     * 扫 watch_list，找"当前有货(qty>=5 且 in_stock)"的项，不看上轮数量，也不查/写去重标记。
     */
    public JSONArray coldStartWatchInStock(JSONObject cfg) throws Exception {
        // Ignores the previous quantity, the site filter and the notified lock, and returns only
        // key, site, name and qty for each item that is stocked now.
        JSONArray out = new JSONArray();
        JSONObject notify = cfg.optJSONObject("notify");
        if (notify == null) return out;
        JSONArray wl = notify.optJSONArray("watch_list");
        if (wl == null || wl.length() == 0) return out;
        for (int i = 0; i < wl.length(); i++) {
            JSONObject item = wl.optJSONObject(i);
            if (item == null) continue;
            String key = item.optString("key", "").trim();
            if (key.isEmpty()) continue;
            JSONObject p = store.productByKey(key);
            if (p == null) continue;
            Object qv = p.opt("qty");
            int qty = (qv instanceof Number && !(qv instanceof Boolean)) ? ((Number) qv).intValue() : 0;
            // Here the threshold is folded into inStock, so qty 3 with in_stock 1 is skipped.
            boolean inStock = (p.optInt("in_stock", 0) != 0) && qty >= RESTOCK_MIN_QTY;
            if (!inStock) continue;
            JSONObject r = new JSONObject();
            r.put("key", key);
            r.put("site", p.optString("site", item.optString("site", "")));
            r.put("name", item.optString("name", p.optString("name", "")));
            r.put("qty", qty);
            out.put(r);
        }
        return out;
    }

    /**
     * 给商品打高亮标记：上轮 0、本轮 qty>=5 且有货时写 hl:<key> = 当前时间，
     * 条件与 check() 触发条件对齐，但不要求商品在 watch_list 里。
     */
    public void markHighlightIfRestock(JSONObject p) {
        try {
            // A product with no key is ignored, since the stamp is stored per key.
            String key = p.optString("key", "");
            if (key.isEmpty()) return;
            Object qv = p.opt("qty");
            int qty = (qv instanceof Number && !(qv instanceof Boolean)) ? ((Number) qv).intValue() : 0;
            Object pv = p.opt("prev_qty");
            int prev = (pv instanceof Number && !(pv instanceof Boolean)) ? ((Number) pv).intValue() : 0;
            if (prev == 0 && qty >= RESTOCK_MIN_QTY && p.optInt("in_stock", 0) != 0) {
                // Each call that meets the condition overwrites the earlier stamp with the current
                // time.
                store.metaSet("hl:" + key, now());
            }
        } catch (Throwable ignore) {}
    }

    /** 通知补货最低件数。 */
    static final int RESTOCK_MIN_QTY = 5;
}
