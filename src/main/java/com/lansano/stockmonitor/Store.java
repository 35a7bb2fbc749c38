/*
 * Keeps the app's SQLite database behind a process-wide singleton: a products table keyed by
 * "<site>:<pid>", an events table, and a key/value meta table whose keys start with prefixes such
 * as hl:, notified:, alerted:, pending:, last_ok: or fail_streak: followed by a site or product
 * key. storeSite merges each scan into products, carrying first_seen, changed and the previous qty
 * forward and writing computed fields back into the caller's JSON. pruneStale then removes rows
 * that scan did not refresh, and trimEvents bounds the event log. Reads return org.json values
 * with integer and real columns typed, and deleteSite and clearRuntime remove data by key prefix.
 */
package com.lansano.stockmonitor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQLite 存储：商品登记表 + 事件表 + 运行期元数据。
 * 老库升级时补 sub/tags 列。提供 storeSite / allProducts / allHighlights / events 的
 * 写读接口。
 */
public final class Store extends SQLiteOpenHelper {
    private static final String DB_NAME = "stock.db";
    /**
     * Raising this runs onUpgrade on existing databases, which only adds the sub and tags columns;
     * any other schema change would not reach them.
     */
    private static final int DB_VER = 3;

    /**
     * Created lazily under the class lock in get; holding the application context keeps the
     * singleton from retaining an Activity.
     */
    private static Store INSTANCE;
    public static synchronized Store get(Context ctx) {
        if (INSTANCE == null) INSTANCE = new Store(ctx.getApplicationContext());
        return INSTANCE;
    }

    private Store(Context ctx) { super(ctx, DB_NAME, null, DB_VER); }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // key is "<site>:<pid>" as built by storeSite; first_seen, updated and changed hold the
        // caller's ts strings, and qty and prev_qty hold this and the previous scan's quantity.
        db.execSQL("CREATE TABLE IF NOT EXISTS products(" +
                "key TEXT PRIMARY KEY, site TEXT, pid TEXT, name TEXT, desc TEXT," +
                "price REAL, currency TEXT, url TEXT, image TEXT," +
                "sub TEXT, tags TEXT," +
                "in_stock INTEGER, stock_text TEXT," +
                "hot INTEGER," +
                "first_seen TEXT, updated TEXT, changed TEXT, qty INTEGER, prev_qty INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS events(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, site TEXT, name TEXT," +
                "kind TEXT, ts TEXT, detail TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS meta(k TEXT PRIMARY KEY, v TEXT)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_products_site ON products(site)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // 补新增列（老数据保留，新列为 NULL）。
        if (!hasColumn(db, "products", "sub")) db.execSQL("ALTER TABLE products ADD COLUMN sub TEXT");
        // Each column is checked before it is added, so the upgrade works from any old version and
        // does nothing on a database that already has both; oldV and newV are not consulted.
        if (!hasColumn(db, "products", "tags")) db.execSQL("ALTER TABLE products ADD COLUMN tags TEXT");
    }

    private static boolean hasColumn(SQLiteDatabase db, String table, String col) {
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) {
                // Column names are compared case-insensitively, as SQLite treats identifiers.
                if (col.equalsIgnoreCase(c.getString(c.getColumnIndex("name")))) return true;
            }
        } finally { c.close(); }
        return false;
    }

    /**
     * getWritableDatabase opens the database on first use, running onCreate or onUpgrade as
     * needed, and then returns the cached handle, so each helper calls it freely.
     */
    public SQLiteDatabase db() { return getWritableDatabase(); }

    // ---- 元数据（运行期状态映射到 meta 表）----
    public void metaSet(String k, String v) {
        // Upserts by the primary key k; a null v stores SQL NULL.
        db().execSQL("INSERT OR REPLACE INTO meta(k,v) VALUES(?,?)", new Object[]{k, v});
    }
    public String metaGet(String k, String def) {
        Cursor c = db().rawQuery("SELECT v FROM meta WHERE k=?", new String[]{k});
        // def is returned only when no row exists; a row holding NULL returns null.
        try { return c.moveToFirst() ? c.getString(0) : def; } finally { c.close(); }
    }
    public void metaDel(String k) {
        db().execSQL("DELETE FROM meta WHERE k=?", new Object[]{k});
    }

    /**
     * 删除某站点的全部数据（商品、事件、该站点的抓取状态 last_ok/status/error/fail_streak，
     * 以及该站点的 hl:<site>:% / notified:<site>:% / alerted:<site>:% 记录）。
     * 不动其他站点。
     */
    public void deleteSite(String siteId) {
        // Null or empty ids delete nothing.
        if (siteId == null || siteId.isEmpty()) return;
        SQLiteDatabase db = db();
        // The deletes run outside a transaction and errors are swallowed, so a failure midway
        // leaves the earlier deletes applied.
        try {
            db.execSQL("DELETE FROM products WHERE site=?", new Object[]{siteId});
            db.execSQL("DELETE FROM events WHERE site=?", new Object[]{siteId});
            // 抓取状态（meta 表）
            db.execSQL("DELETE FROM meta WHERE k IN (?,?,?,?)", new Object[]{
                    "last_ok:" + siteId, "status:" + siteId, "error:" + siteId, "fail_streak:" + siteId});
            // 亮点 / 通知 / 提醒记录
            for (String p : new String[]{"hl:", "notified:", "alerted:"}) {
                // Example: site "amz" removes keys like "hl:amz:123"; the ":%" suffix keeps it
                // from matching a site such as "amz2".
                db.execSQL("DELETE FROM meta WHERE k LIKE ?", new Object[]{p + siteId + ":%"});
            }
        } catch (Throwable ignore) { }
    }

    /** 列出所有亮点记忆：返回 k->v（k 形如 "<site>:<pid>"）。 */
    public Map<String, String> allHighlights() {
        HashMap<String, String> m = new HashMap<>();
        // SQLite LIKE ignores ASCII case, so startsWith re-checks the exact lowercase prefix
        // before the three-character prefix is cut: "hl:amz:123" becomes "amz:123".
        Cursor c = db().rawQuery("SELECT k,v FROM meta WHERE k LIKE 'hl:%'", null);
        try {
            while (c.moveToNext()) {
                String k = c.getString(0);
                if (k.startsWith("hl:")) m.put(k.substring(3), c.getString(1));
            }
        } finally { c.close(); }
        return m;
    }

    /**
     * 写入站点最新列表：逐条 INSERT OR REPLACE（updated=ts），保留 first_seen / changed，
     * 并在每条记录上注入 key / prev_qty / in_stock / qty。
     */
    public void storeSite(String siteId, JSONArray items, String ts) {
        SQLiteDatabase db = db();
        // One transaction per call: if any exception escapes, endTransaction runs without
        // setTransactionSuccessful and none of the items are stored.
        db.beginTransaction();
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                if (o == null) continue;
                String pid = o.optString("pid", "");
                // A missing pid becomes "", so all such items of a site share the key "<site>:"
                // and each overwrites the last.
                String key = siteId + ":" + pid;
                // 保留 first_seen / 上次 qty / changed
                Cursor c = db.rawQuery(
                        "SELECT qty,first_seen,changed,in_stock FROM products WHERE key=?",
                        new String[]{key});
                Integer prevQty = null;
                // For a key not yet stored, first_seen and changed both start at ts and prevQty
                // stays null.
                String first = ts, changed = ts;
                boolean prevInStock = false;
                try {
                    if (c.moveToFirst()) {
                        prevQty = c.isNull(0) ? null : c.getInt(0);
                        first = c.isNull(1) ? ts : c.getString(1);
                        changed = c.isNull(2) ? ts : c.getString(2);
                        // A NULL in_stock reads as 0, i.e. not in stock.
                        prevInStock = c.getInt(3) != 0;
                    }
                } finally { c.close(); }

                boolean inst = o.optBoolean("in_stock", false);
                // changed moves to ts only when stock status flips; a quantity change alone keeps
                // the old value.
                if (inst != prevInStock) changed = ts;
                Object qo = o.opt("qty");
                int qty = 0;
                // Example: qty 3.7 stores 3; a missing or non-numeric qty stores 5 when in stock;
                // any out-of-stock item stores 0 whatever qty says.
                if (qo instanceof Number && !(qo instanceof Boolean)) {
                    qty = ((Number) qo).intValue();
                } else {
                    qty = inst ? 5 : 0;
                }
                if (!inst) qty = 0;

                // 售罄（库存=0）时清除亮点/上架记忆（hl / notified）
                if (qty == 0) {
                    // This runs inside the same transaction, so the meta cleanup commits or rolls
                    // back together with the product rows.
                    db.execSQL("DELETE FROM meta WHERE k IN (?,?)",
                            new Object[]{"hl:" + key, "notified:" + key});
                }

                String name = o.optString("name", ""), desc = o.optString("desc", "");
                Double price = o.optDouble("price", 0);
                String currency = o.optString("currency", "円"), url = o.optString("url", "");
                String image = o.optString("image", "");
                String sub = o.optString("sub", "");
                // A present tags value is stored as its JSON text, e.g. a JSONArray becomes
                // ["a","b"]; absent tags become "[]".
                String tags = (o.opt("tags") == null) ? "[]" : o.opt("tags").toString();
                Integer instI = inst ? 1 : 0;
                String st = o.optString("stock_text", "");
                Integer hotI = o.optBoolean("hot", false) ? 1 : 0;

                // INSERT OR REPLACE rewrites the whole row, which is why first_seen, changed and
                // the old qty were read first and are passed back in.
                db.execSQL("INSERT OR REPLACE INTO products(key,site,pid,name,desc,price,currency,url,image,sub,tags,in_stock,stock_text,hot,first_seen,updated,changed,qty,prev_qty) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        new Object[]{key, siteId, pid, name, desc, price, currency, url, image, sub, tags, instI, st, hotI, first, ts, changed, qty, prevQty});
                // 注入 key + prev_qty + in_stock + qty
                try {
                    // Writes into the caller's objects: in_stock becomes 1/0 instead of a boolean,
                    // prev_qty is JSON null for a new item, and qty is the stored value (5 for an
                    // in-stock item without a number), as Alerts reads it back.
                    o.put("key", key);
                    o.put("prev_qty", prevQty == null ? JSONObject.NULL : prevQty);
                    o.put("in_stock", inst ? 1 : 0);
                    o.put("qty", qty);
                } catch (Exception ignore) {}
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /** 列出所有已登记商品。 */
    public JSONArray allProducts() {
        JSONArray out = new JSONArray();
        Cursor c = db().rawQuery("SELECT * FROM products", null);
        try {
            while (c.moveToNext()) {
                JSONObject o = new JSONObject();
                // in_stock, hot, qty and prev_qty come back as int, price as double, NULL as
                // JSONObject.NULL, and every other column, including tags, as a string; put
                // declares a checked JSONException, which is rethrown as RuntimeException.
                for (String col : c.getColumnNames()) {
                    int i = c.getColumnIndex(col);
                    if (c.isNull(i)) o.put(col, JSONObject.NULL);
                    else if (col.equals("in_stock")||col.equals("hot")||col.equals("qty")||col.equals("prev_qty")) o.put(col, c.getInt(i));
                    else if (col.equals("price")) o.put(col, c.getDouble(i));
                    else o.put(col, c.getString(i));
                }
                out.put(o);
            }
        } catch (Exception e) { throw new RuntimeException(e); }
        finally { c.close(); }
        return out;
    }

    /** 按 key 取单条商品（含全字段）；不存在返回 null。 */
    public JSONObject productByKey(String key) {
        Cursor c = db().rawQuery("SELECT * FROM products WHERE key=?", new String[]{key});
        try {
            // An unknown key gives null; a found row is typed the same way as in allProducts.
            if (!c.moveToFirst()) return null;
            JSONObject o = new JSONObject();
            for (String col : c.getColumnNames()) {
                int i = c.getColumnIndex(col);
                if (c.isNull(i)) o.put(col, JSONObject.NULL);
                else if (col.equals("in_stock")||col.equals("hot")||col.equals("qty")||col.equals("prev_qty")) o.put(col, c.getInt(i));
                else if (col.equals("price")) o.put(col, c.getDouble(i));
                else o.put(col, c.getString(i));
            }
            return o;
        } catch (Exception e) { throw new RuntimeException(e); }
        finally { c.close(); }
    }

    public void addEvent(String key, String site, String name, String kind, String ts, String detail) {
        // ts is stored as given; recentEvents and trimEvents order by the autoincrement id, not by
        // ts.
        db().execSQL("INSERT INTO events(key,site,name,kind,ts,detail) VALUES(?,?,?,?,?,?)",
                new Object[]{key, site, name, kind, ts, detail});
    }

    /** 事件自清：只保留最近 200 条，防无限膨胀。失败不影响主流程。 */
    public void trimEvents() {
        try {
            // Keeps the 200 highest ids, i.e. the most recently inserted events, and removes all
            // older rows in one statement.
            db().execSQL("DELETE FROM events WHERE id NOT IN (SELECT id FROM events ORDER BY id DESC LIMIT 200)");
        } catch (Throwable ignore) {
        }
    }

    /** 某站点当前已入库的商品数。 */
    public int countSite(String siteId) {
        Cursor c = db().rawQuery("SELECT COUNT(*) FROM products WHERE site=?", new String[]{siteId});
        try { return c.moveToFirst() ? c.getInt(0) : 0; } finally { c.close(); }
    }

    /**
     * 清除某站点的残留条目（最后扫描时间不等于 ts、且不在 keepKeys 内的）。
     * 为防抓取失败被误删，本轮刷新数不足库内数的 80% 时不执行。
     * 返回删除条数；-1=未执行。
     */
    public int pruneStale(String siteId, String ts, Collection<String> keepKeys) {
        // Returns 0, not -1, for missing arguments or a site with no rows, so -1 means only that
        // the 80% guard stopped the prune.
        if (siteId == null || siteId.isEmpty() || ts == null || ts.isEmpty()) return 0;
        int current = countSite(siteId);
        if (current <= 0) return 0;
        // 防误删：本轮登记数若远不及库内数，视为抓取失败，跳过清除
        int touched = 0;
        Cursor c = db().rawQuery("SELECT COUNT(*) FROM products WHERE site=? AND updated=?", new String[]{siteId, ts});
        try { touched = c.moveToFirst() ? c.getInt(0) : 0; } finally { c.close(); }
        // Example: 100 stored rows of which 79 carry this ts gives 79 < 80.0 and returns -1; 80 or
        // more proceeds. touched counts rows that storeSite wrote with updated=ts.
        if (touched <= 0 || touched < current * 0.8) return -1;
        // 本轮未刷新的行清除，但保留集内的 key 除外
        try {
            StringBuilder where = new StringBuilder("site=? AND updated<>?");
            List<Object> args = new ArrayList<>();
            args.add(siteId); args.add(ts);
            if (keepKeys != null && !keepKeys.isEmpty()) {
                StringBuilder ph = new StringBuilder();
                // Null and empty keys are skipped; if none remain, no NOT IN clause is added.
                for (String k : keepKeys) if (k != null && !k.isEmpty()) {
                    if (ph.length() > 0) ph.append(',');
                    ph.append('?');
                    args.add(k);
                }
                if (ph.length() > 0) where.append(" AND key NOT IN (").append(ph).append(")");
            }
            // 先数后删（execSQL 不返回受影响行数）
            Cursor cc = db().rawQuery("SELECT COUNT(*) FROM products WHERE " + where, args.toArray(new String[0]));
            int n = 0;
            try { if (cc.moveToFirst()) n = cc.getInt(0); } finally { cc.close(); }
            if (n <= 0) return 0;
            db().execSQL("DELETE FROM products WHERE " + where, args.toArray());
            return n;
        } catch (Throwable e) { return 0; }
    }

    /** 最近 n 条事件（按 id 倒序）。 */
    public JSONArray recentEvents(int n) {
        JSONArray out = new JSONArray();
        // The limit is bound as a string parameter; SQLite treats a negative limit as no limit and
        // 0 as no rows.
        Cursor c = db().rawQuery(
                "SELECT ts,name,site,kind,detail,key FROM events ORDER BY id DESC LIMIT ?",
                new String[]{String.valueOf(n)});
        try {
            while (c.moveToNext()) {
                JSONObject o = new JSONObject();
                o.put("ts", c.getString(0));
                o.put("name", c.getString(1));
                o.put("site", c.getString(2));
                o.put("kind", c.getString(3));
                o.put("detail", c.getString(4));
                o.put("key", c.getString(5));
                out.put(o);
            }
        } catch (Exception e) { throw new RuntimeException(e); }
        finally { c.close(); }
        return out;
    }

    /**
     * 清空仅与运行态有关的元数据（alerted/pending/hl/notified），保留 last_ok/status 等状态。
     * 产品数据（products/events）保留。
     */
    public void clearRuntime() {
        // pending: keys are cleared here; deleteSite does not remove them.
        db().execSQL("DELETE FROM meta WHERE k LIKE 'alerted:%' OR k LIKE 'pending:%' OR k LIKE 'hl:%' OR k LIKE 'notified:%'");
    }
}
