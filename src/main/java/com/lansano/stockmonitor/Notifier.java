/*
 * Posts Android notifications for restocks and keeps an on-disk history of them. notifyRestocks
 * splits a mixed list by each item's site field and passes each group to notifySiteRestocks. That
 * method builds one notification per site, can append history entries, and calls emit, which
 * creates the tap intent and posts. The history is a JSON array file in the app's files directory,
 * rewritten in full on each entry and capped at 50; history() and clearHistory() read or delete
 * the same file. ensureChannel, emit and the file methods each catch their own errors.
 */
package com.lansano.stockmonitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Android 本地通知。 */
public final class Notifier {
    private final Context ctx;
    /**
     * Channel id shared by ensureChannel and the builder in emit. On Android 8 and later, a
     * notification posted to a channel that doesn't exist is not shown, so the two must match.
     */
    private static final String CHANNEL = "restock";
    // Intent extra：补货通知点开时携带的站点 id
    public static final String EXTRA_SITE = "restock_site";

    public Notifier(Context ctx) {
        // Keeps the application context, so a Notifier built from an Activity does not hold that
        // Activity.
        this.ctx = ctx.getApplicationContext();
    }

    private NotificationManager manager() {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Channels exist only from API 26. This runs before every notification, and creating a channel
     * whose id already exists is allowed.
     */
    private void ensureChannel() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager m = manager();
                if (m == null) return;
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL, "补货提醒", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("关注商品补货时发出通知");
                ch.enableVibration(true);
                m.createNotificationChannel(ch);
            }
        } catch (Throwable ignored) { }
    }

    // 点开通知进入主界面，并携带站点 id
    public void notifySiteRestocks(String siteId, JSONArray items) { notifySiteRestocks(siteId, items, true); }

    public void notifySiteRestocks(String siteId, JSONArray items, boolean recordHistory) {
        // Null or empty input posts nothing and records no history.
        if (items == null || items.length() == 0) return;
        ensureChannel();
        String siteName = siteName(siteId);

        StringBuilder sb = new StringBuilder();
        // At most six items are listed. With 9 items, the body gets six lines plus a line saying 3
        // more, while the title still counts 9.
        int show = Math.min(6, items.length());
        for (int i = 0; i < show; i++) {
            JSONObject r = items.optJSONObject(i);
            if (r == null) continue;
            // The quantity text appears only when qty is stored as a number; a missing or string
            // qty leaves the line as just the name.
            String qty = (r.opt("qty") instanceof Number)
                    ? " +" + r.optInt("qty") + " 件" : "";
            sb.append("· ").append(r.optString("name", "")).append(qty).append("\n");
            // History is written only for the listed items, so with 9 restocks only the first six
            // enter the history file.
            if (recordHistory) saveHistory(r, siteName);
        }
        if (items.length() > show) {
            sb.append("另有 ").append(items.length() - show).append(" 款，点开查看");
        }
        // 标题带站点 + 条数；正文列商品
        String title = siteName + " · 补货 " + items.length() + " 款";
        String body = sb.toString().trim();
        // Example: a time of 1700000012345 ms gives id 12345. The id is also the PendingIntent
        // request code in emit, so each notification gets its own intent with its own site extra.
        int id = (int) (System.currentTimeMillis() % 100000);
        emit(title, body, siteId, id);
    }

    public void notifyRestocks(JSONArray restocks) {
        if (restocks == null || restocks.length() == 0) return;
        // LinkedHashMap keeps sites in first-seen order, so notifications are posted in the order
        // the sites first appear; items with no site field are grouped under the empty string.
        Map<String, JSONArray> bySite = new LinkedHashMap<>();
        for (int i = 0; i < restocks.length(); i++) {
            JSONObject r = restocks.optJSONObject(i);
            if (r == null) continue;
            String s = r.optString("site", "");
            JSONArray g = bySite.get(s);
            if (g == null) {
                g = new JSONArray();
                bySite.put(s, g);
            }
            g.put(r);
        }
        for (Map.Entry<String, JSONArray> e : bySite.entrySet()) {
            notifySiteRestocks(e.getKey(), e.getValue());
        }
    }

    /** 测试补货通知：沿用与真实补货同一推送管道，不写入通知历史。 */
    public void notifyTest(String name) {
        JSONArray items = new JSONArray();
        try {
            JSONObject o = new JSONObject();
            o.put("name", name == null ? "测试商品" : name);
            o.put("site", "sakuragou");
            o.put("qty", 12);
            o.put("stock_text", "库存 0 → 12（测试）");
            items.put(o);
        } catch (Exception e) { /* 构造失败也继续发通知 */ }
        notifySiteRestocks("sakuragou", items, false);
    }

    private void emit(String title, String body, String siteId, int notifyId) {
        try {
            // 点通知→进入主界面：Intent 携带站点 id，复用已开的主界面
            Intent intent = new Intent(ctx, MainActivity.class);
            intent.putExtra(EXTRA_SITE, siteId == null ? "" : siteId);
            // SINGLE_TOP with CLEAR_TOP delivers the tap to an existing main screen instead of
            // stacking a new one; NEW_TASK is needed because ctx is the application context, not
            // an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // UPDATE_CURRENT refreshes the extras when a request code is reused; Android 12 and
            // later require an explicit mutability flag such as IMMUTABLE.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getActivity(ctx, notifyId, intent, flags);

            // The collapsed text is cut at 120 characters with an ellipsis, while BigTextStyle
            // shows the full body when expanded; auto-cancel removes the notification once it is
            // tapped.
            Notification notification =
                    new NotificationCompat.Builder(ctx, CHANNEL)
                            .setSmallIcon(R.drawable.ic_notify)
                            .setContentTitle(title)
                            .setContentText(body.length() > 120 ? body.substring(0, 120) + "…" : body)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                            .setContentIntent(pi)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .build();

            NotificationManager mgr = manager();
            if (mgr != null) mgr.notify(notifyId, notification);
        } catch (Throwable e) {
            // 通知发不出时吞掉，不让它拖垮应用
        }
    }

    /**
     * An unknown id is shown as the raw id and null as a generic label, so any site still gets a
     * title.
     */
    public static String siteName(String id) {
        if ("sakuragou".equals(id)) return "樱花";
        if ("ribenbaicao".equals(id)) return "百草";
        if ("ribenyan".equals(id)) return "花沢";
        if ("kasugashoji".equals(id)) return "春日";
        if ("asuka".equals(id)) return "飞鸟";
        if ("lanshan".equals(id)) return "岚山";
        if ("huasheng".equals(id)) return "华盛";
        return id == null ? "站点" : id;
    }

    // === 补货通知历史（滚动保留最近 50 条，持久化） ===
    private File historyFile() {
        return new File(ctx.getFilesDir(), "补货记录.json");
    }

    public synchronized void saveHistory(JSONObject r) {
        // The public overload takes the display name from the record's own site field.
        saveHistory(r, siteName(r.optString("site", "")));
    }

    /**
     * Rewrites the whole file on every call. If the existing file cannot be parsed, it is
     * rewritten with the new entry alone.
     */
    private synchronized void saveHistory(JSONObject r, String siteNm) {
        try {
            JSONArray arr = new JSONArray();
            File f = historyFile();
            if (f.exists()) {
                try {
                    // Only a parse failure restarts from an empty array; a read or write
                    // IOException falls to the outer catch, and the new entry is not saved.
                    arr = new JSONArray(new String(Files.readAllBytes(f.toPath()),
                            StandardCharsets.UTF_8));
                } catch (JSONException bad) { /* 无法解析：从新记录重写 */ }
            }
            JSONObject e = new JSONObject();
            // Creating the formatter on each call avoids sharing a SimpleDateFormat, which is not
            // thread-safe.
            String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            e.put("ts", ts);
            e.put("title", "补货提醒 · " + siteNm);
            e.put("body", r.optString("name", "") + " ｜ "
                    + r.optString("stock_text", "现货"));
            arr.put(e);
            while (arr.length() > 50) arr.remove(0);
            // FileOutputStream truncates the file, so the serialized array replaces the old
            // contents entirely.
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(arr.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) { }
    }

    /** 读历史（最新在后）。 */
    public JSONArray history() {
        // A missing or unparseable file gives an empty array, so callers never receive null.
        try {
            File f = historyFile();
            if (f.exists()) {
                return new JSONArray(new String(Files.readAllBytes(f.toPath()),
                        StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) { }
        return new JSONArray();
    }

    /** 清空补货通知历史（删文件）；同步方法避免与并发写入交织。 */
    public synchronized boolean clearHistory() {
        try {
            File f = historyFile();
            // Returns the result of delete(), so false means the file could not be removed.
            if (f.exists()) return f.delete();
            return true;   // 本就无文件，清空=已空
        } catch (Exception e) {
            return false;
        }
    }
}
