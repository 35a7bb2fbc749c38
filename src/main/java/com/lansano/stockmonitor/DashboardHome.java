/*
 * Builds the stock-monitor home page as one vertical LinearLayout with these parts in order: a
 * header (status line, refresh and history buttons), a search box, a horizontally scrolling row of
 * site chips, stock-filter chips with counts, and a scrolling list of product cards. Data comes
 * from MonitorApp's state and config. reload reads them on the shared pool and passes them to
 * apply on the main thread, which rebuilds the watch set, picks a valid site and renders
 * everything. While attached, poll callbacks from the app mark refreshing and trigger reloads.
 * Site, filter and site order persist in SharedPreferences, and a site switch slides a screenshot
 * of the old list out as the new list slides in.
 */
package com.lansano.stockmonitor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view is the whole page. The container must forward onHostResume and onHostPause, because
 * onDataChanged reloads only while the view is both attached and active.
 */
public final class DashboardHome extends LinearLayout {
    /**
     * Callbacks the container supplies. A card tap calls openShop with the product's url, and most
     * user feedback goes through toast.
     */
    public interface Host {
        void openSettings();
        void openShop(String url);
        void toast(String s);
    }

    /**
     * ctx builds every child view and dialog. app is the application cast to MonitorApp and
     * supplies state, config, refresh and notification history.
     */
    private final Context ctx;
    private final MonitorApp app;
    private final Host host;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One four-thread pool is shared by reload, thumbnails, history and watch sync. Results always
     * come back through main. Its threads end after 30 idle seconds, so a view that is done with
     * leaves none behind.
     */
    private final ThreadPoolExecutor pool =
            new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    { pool.allowCoreThreadTimeOut(true); }
    /**
     * LruCache's default sizeOf counts entries, so the cache holds at most 300 bitmaps. Keys are
     * either a product key or "g:" plus a gallery id, so both thumbnail sources share it without
     * colliding.
     */
    private final LruCache<String, Bitmap> bmCache = new LruCache<>(300);

    /**
     * Last snapshots taken from MonitorApp, replaced whole by apply. While state is null,
     * renderList does nothing and renderSub shows the loading text.
     */
    private JSONObject state;
    private JSONObject cfg;
    /**
     * Holds wKey(site, name) strings for every watch-list entry. Bell colours are decided by
     * membership in this set.
     */
    private final Set<String> watchKeys = new HashSet<>();
    /**
     * An empty site means no site filter: siteCounts, filterItems, warnSignature and addWarnViews
     * all pass every site through when it is "".
     */
    private String site = "";
    /**
     * One of the chip keys all, in, out or re; filterItems compares against exactly these strings.
     */
    private String status = "all";
    private String query = "";
    /**
     * User-chosen site id order. When it is empty, sortedSites falls back to DEFAULT_SITE_ORDER.
     */
    private List<String> siteOrder = new ArrayList<>();

    private LinearLayout root, sitesRow, listBox;
    private TextView subView, searchBox;
    private SwipeScrollView listScroll;
    private FrameLayout listFrame;
    private ImageView snapView;

    private volatile boolean attached = false, active = false;
    /**
     * Built card views by product key, reused across renders until poll_seq changes. Filtering,
     * searching or switching sites therefore re-adds existing views instead of building new ones.
     */
    private final Map<String, View> cardViews = new HashMap<>();
    /**
     * Brand rank per product name, memoised for the sort comparator and cleared together with
     * cardViews on each new poll.
     */
    private final Map<String, Integer> rankCache = new HashMap<>();
    /**
     * The ';'-joined keys of the list now on screen. Setting it to "" forces the next renderList
     * to rebuild the list.
     */
    private String visibleKey = "";
    /**
     * Starts at -1 so the first state, whose poll_seq defaults to 0, always counts as a new poll
     * and clears the caches.
     */
    private int lastPollSeq = -1;
    private String lastWarnSig = "";
    /**
     * Orders names inside the same brand group by the Chinese-locale collation rules.
     */
    private final Collator collator = Collator.getInstance(Locale.CHINA);
    /**
     * These are stored as fields so that the remove calls in onDetachedFromWindow receive the same
     * instances the add calls registered. A method reference written again would be a different
     * object.
     */
    private final Runnable pollListener = this::onDataChanged;
    private final Runnable pollStartListener = this::onPollStart;
    /**
     * Set by onPollStart and cleared by onDataChanged. While it is true, renderSub shows the
     * refreshing text ahead of every other status.
     */
    private volatile boolean refreshing = false;
    /**
     * True from the moment the screenshot is taken until endSwitch runs. Taps and swipes that
     * arrive in between are ignored.
     */
    private volatile boolean switching = false;
    private ImageView refreshBtn;
    private ImageView historyBtn;
    private LinearLayout chipsRow;

    /**
     * Name of the preferences file, plus the keys for the selected site, the status filter and the
     * comma-joined site order.
     */
    private static final String PREFS = "haitao_dash_prefs";
    private static final String K_SITE = "site", K_STATUS = "status", K_ORDER = "order";
    private final SharedPreferences prefs;
    /**
     * Fallback order used until the user reorders sites. sortedSites skips ids that are absent
     * from state and appends any unlisted sites after these in state order.
     */
    private static final List<String> DEFAULT_SITE_ORDER =
            Arrays.asList("sakuragou","ribenbaicao","ribenyan","kasugashoji","asuka","lanshan","huasheng");

    /**
     * Opaque ARGB colours of the dark theme. Backgrounds, strokes and text colours of chips, cards
     * and pills all come from these.
     */
    private static final int BG=0xFF141313, CARD=0xFF232020, CARD2=0xFF2B2726, TXT=0xFFEFEAE4,
            DIM=0xFF9C938C, DIM2=0xFF6E6660, LINE=0xFF37312F, GOLD=0xFFC9A227, GOLD2=0xFFE4C25A,
            GREENBG=0xFF12321F, GREEN=0xFF2ECC71, OKTXT=0xFF69EC9C,
            REDBG=0xFF331B16, RED=0xFFE5533D, NOTXT=0xFFFF9184, RETXT=0xFFFFD66A, ON=0xFFE6B64C;

    // Brand ranking
    private static final String[][] BRAND_RANK = {
            {"金色弗吉尼亚","金弗吉尼亚","绿弗吉尼亚","golden virginia","金v","绿gv","gv "},
            {"骆驼","camel"},
            {"琥珀","amber leaf"},
            {"老霍本","old holborn"},
            {"切格瓦拉","切 格瓦拉","che shag","che 25","che silver","che blue","che black","che menthol","che natural","切佛"},
            {"鼓牌","drum","深鼓","鼓"},
            {"蓝调","蓝色音符","blue note","蓝调"},
            {"佩佩","pepe"},
            {"巴厘","bali"},
            {"马坝","mac baren","choice"},
            {"老船长","皇家方舟","方舟皇家","ark royal","arc royal"},
    };
    /**
     * Holds the same terms as the last BRAND_RANK row. rankOf checks them first, so such names
     * land in that last group even when they also contain a term from an earlier row.
     */
    private static final String[] ARK_EXCLUDE = {"老船长","皇家方舟","方舟皇家","ark royal","arc royal"};

    /**
     * Saved site and status are restored before the UI is built. reload fills the data
     * asynchronously, so the view first shows the loading text until apply runs.
     */
    public DashboardHome(Context context, Host h) {
        super(context);
        ctx = context;
        app = (MonitorApp) context.getApplicationContext();
        host = h;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        site = prefs.getString(K_SITE, "");
        status = prefs.getString(K_STATUS, "all");
        readOrder();
        buildUi();
        reload();
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.75, dp(12) = round(33.0) = 33
     * px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /** 监控页：顶栏 → 搜索 → 站点 → 筛选 chips → 商品列表 */
    private void buildUi() {
        setBackgroundColor(BG);
        setOrientation(VERTICAL);
        root = new LinearLayout(ctx);
        root.setOrientation(VERTICAL);
        root.setPadding(dp(12), dp(10), dp(12), 0);
        // root fills the page. listFrame is added last with height 0 and weight 1, so the list
        // takes all the height left below the header, search, sites and chips.
        addView(root, new LayoutParams(-1, -1));

        root.addView(buildHeader());

        // 搜索
        searchBox = new EditText(ctx);
        searchBox.setHint("🔍 搜品牌/品种");
        searchBox.setSingleLine(true);
        searchBox.setTextColor(TXT);
        searchBox.setHintTextColor(DIM);
        searchBox.setTextSize(12);
        searchBox.setPadding(dp(10), dp(8), dp(10), dp(8));
        GradientDrawable sbg = new GradientDrawable();
        sbg.setColor(CARD);
        sbg.setStroke(dp(1), LINE);
        sbg.setCornerRadius(dp(10));
        searchBox.setBackground(sbg);
        // Every edit stores the trimmed text and re-renders at once. renderList returns early when
        // the filtered keys and warnings are unchanged, so typing that filters nothing new keeps
        // the scroll position.
        searchBox.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void onTextChanged(CharSequence s,int a,int b,int c){}
            public void afterTextChanged(Editable s) {
                query = s.toString().trim(); renderList();
            }
        });
        LinearLayout searchWrap = new LinearLayout(ctx);
        searchWrap.setPadding(0, dp(4), 0, 0);
        searchWrap.addView(searchBox, new LinearLayout.LayoutParams(-1, -2));
        root.addView(searchWrap, new ViewGroup.LayoutParams(-1, -2));

        // 站点横滑
        HorizontalScrollView siteScroll = new HorizontalScrollView(ctx);
        siteScroll.setHorizontalScrollBarEnabled(false);
        sitesRow = new LinearLayout(ctx);
        sitesRow.setOrientation(HORIZONTAL);
        sitesRow.setPadding(0, dp(10), 0, 0);
        siteScroll.addView(sitesRow, new FrameLayout.LayoutParams(-2, -2));
        root.addView(siteScroll, new ViewGroup.LayoutParams(-1, -2));

        // 筛选 chips
        LinearLayout tools = new LinearLayout(ctx);
        tools.setOrientation(HORIZONTAL);
        tools.setGravity(Gravity.CENTER_VERTICAL);
        tools.setPadding(0, dp(9), 0, 0);
        chipsRow = new LinearLayout(ctx);
        chipsRow.setOrientation(HORIZONTAL);
        tools.addView(chipsRow, new LinearLayout.LayoutParams(-2, -2));
        root.addView(tools);

        // 商品滚动（外层 FrameLayout 用于叠放切站截图）
        listFrame = new FrameLayout(ctx);
        listScroll = new SwipeScrollView(ctx);
        listScroll.setVerticalScrollBarEnabled(true);
        listBox = new LinearLayout(ctx);
        listBox.setOrientation(VERTICAL);
        listBox.setPadding(0, dp(2), 0, dp(96));
        listScroll.addView(listBox, new ViewGroup.LayoutParams(-1, -2));
        listFrame.addView(listScroll, new FrameLayout.LayoutParams(-1, -1));
        // snapView sits above listScroll in the same frame and stays GONE except during
        // switchSiteTo, when it shows the screenshot of the old list.
        snapView = new ImageView(ctx);
        snapView.setVisibility(View.GONE);
        snapView.setScaleType(ImageView.ScaleType.FIT_XY);
        listFrame.addView(snapView, new FrameLayout.LayoutParams(-1, -1));
        root.addView(listFrame, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    private View buildHeader() {
        LinearLayout head = new LinearLayout(ctx);
        head.setOrientation(HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);

        // 小 logo
        TextView logo = new TextView(ctx);
        logo.setText("🌿");
        logo.setTextSize(19);
        logo.setGravity(Gravity.CENTER);
        GradientDrawable lg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF7A4A1F, GOLD});
        lg.setCornerRadius(dp(10));
        logo.setBackground(lg);
        logo.setLayoutParams(new LinearLayout.LayoutParams(dp(34), dp(34)));
        head.addView(logo);

        // 单行：标题 + 紧跟状态（状态可轻微流动展示完整提示）
        LinearLayout brand = new LinearLayout(ctx);
        brand.setOrientation(HORIZONTAL);
        brand.setGravity(Gravity.BOTTOM);
        brand.setPadding(dp(10), 0, 0, 0);
        TextView title = new TextView(ctx);
        title.setText("海淘库存监测");
        title.setTextSize(17);
        title.setTextColor(TXT);
        title.setTypeface(null, Typeface.BOLD);
        brand.addView(title);
        subView = new TextView(ctx);
        subView.setText(" 正在加载…");
        subView.setTextSize(10);
        subView.setTextColor(DIM);
        subView.setSingleLine(true);
        // A marquee scrolls only while its view is selected. setSelected(true) starts it, and a
        // repeat limit of -1 keeps it scrolling so long status texts can be read in full.
        subView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        subView.setMarqueeRepeatLimit(-1);
        subView.setSelected(true);
        // 填满 brand 中标题之后剩余的全部宽度
        brand.addView(subView, new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(brand, new LinearLayout.LayoutParams(0, -2, 1));

        // The refresh button is kept in a field so refreshNow and onDataChanged can disable and
        // re-enable it.
        refreshBtn = iconBtn(R.drawable.ic_refresh, v -> refreshNow());
        historyBtn = iconBtn(R.drawable.ic_history, v -> showHistory());
        head.addView(refreshBtn);
        head.addView(historyBtn);
        return head;
    }

    /**
     * Builds a 38×34dp rounded icon button with the card background and line stroke, and attaches
     * the given click listener.
     */
    private ImageView iconBtn(int drawableId, View.OnClickListener l) {
        ImageView b = new ImageView(ctx);
        b.setImageResource(drawableId);
        b.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        b.setPadding(dp(7), dp(7), dp(7), dp(7));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(CARD);
        bg.setStroke(dp(1), LINE);
        bg.setCornerRadius(dp(10));
        b.setBackground(bg);
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(38), dp(34)));
        b.setOnClickListener(l);
        return b;
    }

    // ─── 数据 ───
    private void reload() {
        // app.state() and config().load() run on the pool. The result is posted to main because
        // apply touches views and UI-side fields.
        pool.execute(() -> {
            JSONObject st = app.state(), cf = app.config().load();
            main.post(() -> apply(st, cf));
        });
    }

    /**
     * Runs on the main thread. A missing notify object or watch_list leaves watchKeys empty. Site
     * selection falls back to the first site in sortedSites order when the saved id is empty or no
     * longer present, and that choice is persisted.
     */
    private void apply(JSONObject st, JSONObject cf) {
        state = st; cfg = cf;
        JSONArray wl = cf.optJSONObject("notify") == null ? new JSONArray()
                : cf.optJSONObject("notify").optJSONArray("watch_list");
        watchKeys.clear();
        if (wl != null) for (int i=0;i<wl.length();i++){
            JSONObject w = wl.optJSONObject(i);
            if (w != null) watchKeys.add(wKey(w.optString("site"), w.optString("name")));
        }
        List<JSONObject> sites = sortedSites();
        // When state lists no sites, site becomes "", which turns off site filtering everywhere.
        if (sites.isEmpty()) site = "";
        else if (site.isEmpty() || !containsSite(sites, site)) {
            site = sites.get(0).optString("id"); prefs.edit().putString(K_SITE, site).apply();
        }
        renderAll();
    }

    public void refreshFromDock() { refreshNow(); }

    /** 顶栏刷新：触发立即采集；采集期间显示“刷新中…”，完成后自动恢复为采集状态。 */
    private void refreshNow() {
        // tryRefresh returning false means the app declined to start a poll, so only a toast is
        // shown and the button stays enabled.
        if (!app.tryRefresh()) {
            host.toast("正在刷新或刚刚刷新过，请稍候");
            return;
        }
        if (refreshBtn != null) refreshBtn.setEnabled(false);
        // Calls onPollStart directly so the status line changes immediately instead of waiting for
        // the app's poll-start callback.
        onPollStart();
        host.toast("正在获取最新库存…");
        // 兜底：即便没收到完成回调，也别让按钮一直禁用
        main.postDelayed(() -> { if (refreshBtn != null) refreshBtn.setEnabled(true); }, 2000);
    }

    /** 采集开始时标记“刷新中” */
    private void onPollStart() {
        refreshing = true;
        if (subView != null) subView.setText("刷新中…");
    }

    /**
     * Clears refreshing even when the view is inactive, so the status line after resume does not
     * stay on the refreshing text. Any failure while fetching or showing cold-start restocks is
     * swallowed and does not affect the reload.
     */
    private void onDataChanged() {
        // 采集完成；不在前台时跳过，onHostResume 会补一次 reload()
        refreshing = false;
        if (!attached || !active) return;
        if (refreshBtn != null) refreshBtn.setEnabled(true);
        reload();
        // 冷启动首次采集发现的关注款补货，弹窗展示
        try {
            JSONArray cold = app.takeColdStartRestocks();
            if (cold != null && cold.length() > 0) showColdStartRestocks(cold);
        } catch (Throwable ignored) {}
    }

    /**
     * Poll listeners are registered only while attached, so polls that finish while detached never
     * touch this view.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        app.addPollListener(pollListener);
        app.addPollStartListener(pollStartListener);
    }
    @Override protected void onDetachedFromWindow() {
        // Cancelling the animator reaches endSwitch through its listener. If switching is set but
        // no animator exists, endSwitch is called directly. A repeated endSwitch is harmless
        // because it checks isRecycled before recycling.
        if (switching) { if (switchAnim != null) switchAnim.cancel(); else endSwitch(switchingShot); }
        attached = false; active = false;
        app.removePollListener(pollListener);
        app.removePollStartListener(pollStartListener);
        // Drops every pending main-thread post, including apply results from reload and the
        // refresh-button fallback, so nothing renders into a detached view.
        main.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }
    /**
     * Resuming always reloads, which covers any poll completions skipped while paused.
     */
    public void onHostResume() { active = true; reload(); }
    public void onHostPause() { active = false; }

    // ─── 渲染 ───
    private void renderAll() { renderSub(); renderSites(); renderChips(); renderList(); }

    /**
     * Priority order: refreshing, then a boot error, then loading (null state), then stopped,
     * paused and running. Only after those does it show the oldest successful poll time. The
     * sleeping suffix is appended to any of the state-derived texts.
     */
    private void renderSub() {
        if (refreshing) { subView.setText("刷新中…"); return; }
        // A failed boot keeps its reason in the status line, over every state-derived text.
        if (!MonitorApp.bootError.isEmpty()) { showError(MonitorApp.bootError); return; }
        if (state == null) { subView.setText("正在加载…"); return; }
        String txt;
        if (!state.optBoolean("service", true)) {
            txt = "服务已停止";
        } else if (state.optBoolean("paused", false)) {
            txt = "采集已暂停";
        } else if (state.optBoolean("running", false)) {
            txt = "采集中…";
        } else {
            String oldest = oldestSuccessTime();
            // cut keeps characters 5 to 15. If last_ok is a 19-character "yyyy-MM-dd HH:mm:ss"
            // string, that leaves the "MM-dd HH:mm" part.
            txt = oldest.isEmpty() ? "等待首次采集" : ("数据更新至 " + cut(oldest, 5, 16));
        }
        if (state.optBoolean("sleeping", false)) txt += " · 休眠中";
        subView.setText(txt);
    }

    /** 所有站点里最早的一次成功采集时间（最保守，不会显示得太乐观） */
    private String oldestSuccessTime() {
        try {
            JSONArray sites = state == null ? null : state.optJSONArray("sites");
            if (sites == null || sites.length() == 0) return "";
            String min = "";
            for (int i=0;i<sites.length();i++) {
                JSONObject s = sites.optJSONObject(i);
                if (s == null) continue;
                String t = s.optString("last_ok", "");
                if (!t.isEmpty() && (min.isEmpty() || t.compareTo(min) < 0)) min = t;
            }
            return min;
        } catch (Throwable ignored) { return ""; }
    }

    /**
     * Rebuilds every site chip each time it is called. The selected chip is larger, bold, gold and
     * raised by 2dp, and each chip shows its status dot below the name.
     */
    private void renderSites() {
        sitesRow.removeAllViews();
        List<JSONObject> sites = sortedSites();
        for (JSONObject s: sites) {
            String sid = s.optString("id"), name = s.optString("name", sid), st = s.optString("status","");
            boolean on = site.equals(sid);
            LinearLayout chip = new LinearLayout(ctx);
            chip.setOrientation(VERTICAL);
            chip.setGravity(Gravity.CENTER_HORIZONTAL);
            chip.setPadding(dp(5), dp(5), dp(5), dp(4));
            // 站点名：固定宽度，高度按字号
            TextView nm = new TextView(ctx);
            nm.setText(name);
            nm.setTextSize(on ? 17f : 15f);
            nm.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
            nm.setTextColor(on ? GOLD2 : DIM);
            nm.setGravity(Gravity.CENTER);
            nm.setSingleLine(true);
            if (on) nm.setTranslationY(-dp(2));   // 选中微上浮
            chip.addView(nm, new LinearLayout.LayoutParams(dp(46), -2));
            // 固定大小的状态点
            ImageView dotV = new ImageView(ctx);
            GradientDrawable d = new GradientDrawable();
            // Dot colour: green for the normal status, gold for the limited, collecting, pending
            // and incomplete statuses, and red for anything else, including an empty status.
            boolean ok = "正常".equals(st);
            boolean limited = "受限".equals(st) || "采集中".equals(st) || "待运行".equals(st) || "数据不全".equals(st);
            d.setColor(ok ? GREEN : (limited ? GOLD : RED));
            d.setCornerRadius(dp(3));
            dotV.setBackground(d);
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(dp(5), dp(5));
            dlp.topMargin = dp(1);
            dotV.setLayoutParams(dlp);
            chip.addView(dotV);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(on ? 0xFF3A2F16 : CARD);
            bg.setStroke(dp(1), on ? 0xFF6D5720 : LINE);
            bg.setCornerRadius(dp(16));
            chip.setBackground(bg);
            chip.setOnClickListener(v -> {
                if (site.equals(sid)) return;
                if (switching) return;
                // Slide direction comes from list positions. If the current site is missing (index
                // -1), any target has a larger index, so the new list slides in from the right.
                List<String> ids = currentSiteIds();
                int from = ids.indexOf(site), to = ids.indexOf(sid);
                // 按站点前后位置决定滑动方向
                switchSiteTo(sid, to > from);
            });
            // Long press opens the move-forward or move-backward dialog for this site.
            chip.setOnLongClickListener(v -> { reorderDialog(sid, name); return true; });
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(dp(60), -2);
            clp.setMargins(0,0,dp(2),0);
            sitesRow.addView(chip, clp);
        }
    }

    /** 当前站点下的 [全部,有货,缺货,新补货] 计数 */
    private int[] siteCounts() {
        // Returns counts for all, in stock, out of stock and restock. Every counted product is
        // either in stock or out, so c[1] + c[2] == c[0], while the restock count is independent.
        int[] c = new int[4];
        if (state == null) return c;
        JSONArray ps = state.optJSONArray("products");
        if (ps == null) return c;
        for (int i=0;i<ps.length();i++){
            JSONObject p = ps.optJSONObject(i);
            if (p == null) continue;
            if (!site.isEmpty() && !site.equals(p.optString("site"))) continue;
            c[0]++;
            if (p.optBoolean("in_stock", false)) c[1]++; else c[2]++;
            if (p.optBoolean("restock")) c[3]++;
        }
        return c;
    }

    /**
     * Rebuilds the four filter chips with current counts. A chip's index in defs matches both its
     * count in siteCounts and its number colour in nums.
     */
    private void renderChips() {
        chipsRow.removeAllViews();
        String[][] defs = {{"all","全部"},{"in","有货"},{"out","缺货"},{"re","新补货"}};
        int[] nums = {TXT, OKTXT, NOTXT, RETXT};
        int[] counts = siteCounts();
        for (int i=0;i<defs.length;i++){
            String k = defs[i][0];
            boolean on = status.equals(k);
            LinearLayout c = new LinearLayout(ctx);
            c.setOrientation(VERTICAL);
            c.setGravity(Gravity.CENTER);
            c.setPadding(dp(12), dp(3), dp(12), dp(3));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(on ? GOLD : CARD);
            bg.setStroke(dp(1), on ? GOLD : LINE);
            bg.setCornerRadius(dp(14));
            c.setBackground(bg);
            // 主标签
            TextView label = new TextView(ctx);
            label.setText(defs[i][1]);
            label.setTextSize(12f);
            label.setTextColor(on ? 0xFF191512 : DIM);
            label.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, 0, 0, 0);
            c.addView(label, new LinearLayout.LayoutParams(-2, -2));
            // 数字：略微上提，贴近标签
            TextView num = new TextView(ctx);
            num.setText(String.valueOf(counts[i]));
            num.setTextSize(9f);
            num.setTextColor(on ? 0xFF3A2A08 : nums[i]);
            num.setGravity(Gravity.CENTER);
            num.setSingleLine(true);
            num.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams numLp = new LinearLayout.LayoutParams(-2, -2);
            numLp.topMargin = -dp(2);
            c.addView(num, numLp);
            c.setOnClickListener(v -> {
                // The new status is persisted and the chips are redrawn to move the highlight. The
                // list re-renders through the signature check.
                status = k; prefs.edit().putString(K_STATUS, k).apply();
                renderChips(); renderList();
            });
            chipsRow.addView(c, new LinearLayout.LayoutParams(dp(66), -2));
        }
    }

    /**
     * Renders only when the visible product keys or the warning signature changed. Otherwise it
     * returns early and the scroll position is kept.
     */
    private void renderList() {
        if (state == null) return;
        JSONArray ps = state.optJSONArray("products");
        if (ps == null) ps = new JSONArray();

        int seq = state.optInt("poll_seq", 0);
        // A new poll_seq drops cached cards, bells and ranks, because product data such as stock,
        // price and restock may have changed.
        if (seq != lastPollSeq) {
            lastPollSeq = seq; cardViews.clear(); bellViews.clear(); rankCache.clear();
            visibleKey = ""; // 新一轮采集：清空缓存并强制重建
        }

        List<JSONObject> items = filterItems(ps);

        // For example, products with keys "a" and "b" give the signature "a;b;". Any change to
        // membership or order changes it.
        StringBuilder sig = new StringBuilder();
        for (JSONObject p: items) sig.append(p.optString("key","")).append(';');
        String newKey = sig.toString();

        String warnSig = warnSignature();
        // 筛选/排序/采集顺序完全没变 + 站点告警也没变 → 界面无实质变化，
        // 不动，保持滚动位置，避免把用户甩回顶部
        if (newKey.equals(visibleKey) && warnSig.equals(lastWarnSig)) return;
        visibleKey = newKey; lastWarnSig = warnSig;

        listBox.removeAllViews();

        // Warning banners for abnormal sites come first and stay even when no product matches.
        addWarnViews();

        if (items.isEmpty()) {
            TextView empty = new TextView(ctx);
            empty.setText("没有符合条件的款。换个筛选条件，或点「刷新」立即采集。");
            empty.setTextSize(12);
            empty.setTextColor(DIM);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(10), dp(40), dp(10), dp(40));
            listBox.addView(empty);
            return;
        }

        for (JSONObject p: items) {
            String key = p.optString("key","");
            View v = cardViews.get(key);
            if (v == null) { v = buildCard(p); cardViews.put(key, v); }
            // A cached card keeps the LayoutParams set in buildCard. The null branch gives margins
            // to a view that has none.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
            if (lp == null) { lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(0, dp(2), 0, dp(2)); v.setLayoutParams(lp); }
            listBox.addView(v, lp);
        }
    }

    /** 按站点/状态/搜索筛选，再按品牌档位排序 */
    private List<JSONObject> filterItems(JSONArray ps) {
        // Products missing from the array or belonging to another site are skipped. The in, out
        // and re filters read in_stock and restock with false as the default.
        List<JSONObject> items = new ArrayList<>();
        for (int i=0;i<ps.length();i++){
            JSONObject p = ps.optJSONObject(i);
            if (p == null) continue;
            if (!site.isEmpty() && !site.equals(p.optString("site"))) continue;
            boolean in = p.optBoolean("in_stock", false);
            if ("in".equals(status) && !in) continue;
            if ("out".equals(status) && in) continue;
            if ("re".equals(status) && !p.optBoolean("restock")) continue;
            if (!query.isEmpty()) {
                // The search text matches case-insensitively against name, desc and sub joined
                // with spaces. For example, "abc" matches a desc of "ABC 50g".
                String hay = (p.optString("name","") + " " + p.optString("desc","") + " " + p.optString("sub","")).toLowerCase(Locale.ROOT);
                if (!hay.contains(query.toLowerCase(Locale.ROOT))) continue;
            }
            items.add(p);
        }
        // 排序：仅按品牌档位 + 品种中文 Collator 排序，有货/缺货不影响顺序（缺货也照常按品牌/品种摆着）
        // Sorting is by brand group ascending, then by Chinese collation of the name. Ranks are
        // memoized in rankCache until the next poll. Stock state never affects order.
        items.sort((a, b) -> {
            String na = a.optString("name"), nb = b.optString("name");
            Integer ra = rankCache.get(na); if (ra == null) { ra = rankOf(na); rankCache.put(na, ra); }
            Integer rb = rankCache.get(nb); if (rb == null) { rb = rankOf(nb); rankCache.put(nb, rb); }
            // A lower rank comes first. Within the same rank, the Chinese collator orders names.
            if (ra != rb) return ra - rb;
            return collator.compare(na, nb);
        });
        return items;
    }

    /** 当前站点的状态/错误签名，用于判断告警是否变化 */
    private String warnSignature() {
        // With no site selected, the status and error of every site are concatenated in
        // sortedSites order.
        StringBuilder sb = new StringBuilder();
        for (JSONObject s: sortedSites()) {
            if (!site.isEmpty() && !site.equals(s.optString("id"))) continue;
            sb.append(s.optString("status","")).append('|').append(s.optString("error",""));
        }
        return sb.toString();
    }

    /** 渲染状态非正常站点的告警条，告诉用户原因 */
    private void addWarnViews() {
        for (JSONObject s: sortedSites()) {
            if (!site.isEmpty() && !site.equals(s.optString("id"))) continue;
            String st = s.optString("status","");
            // Sites with no status or the normal status get no banner. A missing error falls back
            // to the default "request blocked" text.
            if (st.isEmpty() || "正常".equals(st)) continue;
            TextView warn = new TextView(ctx);
            warn.setText("站点"+st+"："+s.optString("error","请求被拦截")+"（以下为上次成功数据）");
            warn.setTextSize(12);
            warn.setTextColor(NOTXT);
            warn.setPadding(dp(10), dp(8), dp(10), dp(8));
            GradientDrawable wbg = new GradientDrawable();
            wbg.setColor(0xFF3A1F1A);
            wbg.setStroke(dp(1), 0xFF6A3229);
            wbg.setCornerRadius(dp(10));
            warn.setBackground(wbg);
            listBox.addView(warn, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /** 卡片：[缩略图][信息][铃铛]，圆角。 */
    private View buildCard(JSONObject p) {
        String url = p.optString("url","");
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(HORIZONTAL);
        card.setPadding(dp(11), dp(9), dp(40), dp(9)); // 右侧留位给右上铃铛
        card.setGravity(Gravity.TOP);
        GradientDrawable bg = new GradientDrawable();
        // Restock cards get a dark green fill and a green stroke in place of the normal card
        // colours.
        boolean re = p.optBoolean("restock");
        bg.setColor(re ? 0xFF1D2A1A : CARD); // 新补货卡：深绿底
        bg.setStroke(dp(1), re ? 0xFF3D6A2C : LINE);
        bg.setCornerRadius(dp(13));
        card.setBackground(bg);

        // 缩略图 50dp
        ImageView thumb = new ImageView(ctx);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable tb = new GradientDrawable();
        tb.setColor(CARD2); tb.setCornerRadius(dp(10));
        thumb.setBackground(tb);
        thumb.setLayoutParams(new LinearLayout.LayoutParams(dp(50), dp(50)));
        loadThumb(thumb, p);
        card.addView(thumb);

        // 信息
        LinearLayout main = new LinearLayout(ctx);
        main.setOrientation(VERTICAL);
        main.setPadding(dp(11), 0, 0, 0);
        TextView nm = new TextView(ctx);
        nm.setText(p.optString("name","(无名称)"));
        nm.setTextSize(14);
        nm.setTextColor(TXT);
        nm.setTypeface(null, Typeface.BOLD);
        main.addView(nm);
        // The second line shows sub, or desc when sub is missing, and is hidden when both are
        // empty.
        String sub = p.optString("sub", p.optString("desc","")); // 优先用规格当第二行
        if (!sub.isEmpty()) {
            TextView ds = new TextView(ctx);
            ds.setText(sub);
            ds.setTextSize(11);
            ds.setTextColor(DIM);
            ds.setSingleLine(true);
            ds.setEllipsize(TextUtils.TruncateAt.END);
            main.addView(ds);
        }
        // meta 行：价格 | 规格标签们 | 状态徽章
        LinearLayout meta = new LinearLayout(ctx);
        meta.setOrientation(HORIZONTAL);
        meta.setPadding(0, dp(7), 0, 0);
        meta.setGravity(Gravity.CENTER_VERTICAL);

        TextView price = new TextView(ctx);
        double pr = p.optDouble("price", 0);
        // Whole prices drop the decimal: 1200.0 becomes "1200" and 12.5 stays "12.5". The currency
        // defaults to yen, and a missing price shows 0.
        price.setText((pr==Math.floor(pr)?String.valueOf((long)pr):String.valueOf(pr)) + p.optString("currency","円"));
        price.setTextSize(14);
        price.setTextColor(GOLD2);
        price.setTypeface(null, Typeface.BOLD);
        meta.addView(price);

        JSONArray tags = p.optJSONArray("tags");
        if (tags != null) for (int i=0;i<tags.length();i++) {
            meta.addView(pill(tags.optString(i), CARD2, LINE, DIM));
        }

        // 现货/缺货：绿色现货胶囊 / 红色缺货胶囊
        boolean in = p.optBoolean("in_stock", false);
        // An in-stock product shows its stock_text, defaulting to the spot-stock word, in a green
        // pill. An out-of-stock product shows a red pill instead.
        meta.addView(pill(in ? p.optString("stock_text","现货") : "缺货",
                in ? GREENBG : REDBG,
                in ? 0xFF25603A : 0xFF6A3229,
                in ? OKTXT : NOTXT));
        if (re) meta.addView(pill("新补货", 0xFF3A2F16, 0xFF6D5720, RETXT));

        main.addView(meta);
        card.addView(main, new LinearLayout.LayoutParams(0, -2, 1));
        // 铃铛：右上角圆角按钮
        ImageView bell = new ImageView(ctx);
        String siteF = p.optString("site",""), nameF = p.optString("name","");
        // The bell's initial colour comes from watchKeys at build time. Later changes are
        // repainted by toggleWatch and syncWatchState.
        boolean watched = watchKeys.contains(wKey(siteF, nameF));
        bell.setImageResource(R.drawable.ic_bell);
        bell.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        bell.setColorFilter(watched ? ON : DIM);
        bell.setPadding(dp(5), dp(5), dp(5), dp(5));
        GradientDrawable bb = new GradientDrawable();
        bb.setColor(watched ? 0xFF3A2F16 : 0xCC232020);
        bb.setStroke(dp(1), watched ? 0xFF6D5720 : LINE);
        bb.setCornerRadius(dp(9));
        bell.setBackground(bb);
        bell.setLayoutParams(new LinearLayout.LayoutParams(dp(30), dp(30)));
        // Membership is re-read at tap time, not taken from watched, so repeated taps alternate
        // between adding and removing the watch.
        bell.setOnClickListener(v -> { boolean on = !watchKeys.contains(wKey(siteF, nameF)); toggleWatch(siteF, p.optString("key",""), nameF, on); });
        // 按卡片 key 登记铃铛以便局部重绘；tag 存关注键
        String cardKey = p.optString("key","");
        // The bell is indexed by product key for toggleWatch. Its tag holds wKey(site, name),
        // which syncWatchState uses to repaint it.
        if (!cardKey.isEmpty()) bellViews.put(cardKey, bell);
        bell.setTag(wKey(siteF, nameF));

        // 整张卡可点（去商店）
        FrameLayout fl = new FrameLayout(ctx);
        fl.addView(card, new FrameLayout.LayoutParams(-1, -2));
        // 铃铛叠在右上角
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(dp(30), dp(30));
        blp.gravity = Gravity.END | Gravity.TOP;
        blp.topMargin = dp(7); blp.rightMargin = dp(7);
        bell.setLayoutParams(blp);
        fl.addView(bell);
        // Tapping the card opens the product url when one exists. Taps on the bell go to the
        // bell's own listener instead.
        fl.setOnClickListener(v -> { if (!url.isEmpty()) host.openShop(url); });
        LinearLayout.LayoutParams outer = new LinearLayout.LayoutParams(-1, -2);
        outer.setMargins(0, dp(2), 0, dp(2));
        fl.setLayoutParams(outer);
        return fl;
    }

    /**
     * Builds a small rounded label with a 5dp left margin, so consecutive pills in the meta row
     * are spaced out.
     */
    private TextView pill(String text, int bg, int stroke, int fg) {
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextSize(10);
        t.setTextColor(fg);
        t.setPadding(dp(7), dp(3), dp(7), dp(3));
        t.setSingleLine(true);
        GradientDrawable g = new GradientDrawable();
        g.setColor(bg);
        g.setStroke(dp(1), stroke);
        g.setCornerRadius(dp(6));
        t.setBackground(g);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMargins(dp(5), 0, 0, 0);
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * A local gallery image for the name and site wins over the product image url. Both paths
     * check bmCache first, then decode on the pool and post the bitmap to main.
     */
    private void loadThumb(ImageView iv, JSONObject p) {
        String key = p.optString("key",""), url = p.optString("image",""), name = p.optString("name",""), siteId = p.optString("site","");
        // 优先：本机商品库的图，有则用它
        String gid = GoodsGallery.get(ctx).matchId(name, siteId);
        if (gid != null) {
            String ck = "g:" + gid;
            Bitmap hit = bmCache.get(ck);
            if (hit != null) { iv.setTag(ck); iv.setImageBitmap(hit); return; }
            // The tag is set before the pool task starts. The posted result is applied only if the
            // view still carries the same tag, so a stale result is dropped.
            iv.setTag(ck);
            pool.execute(() -> {
                byte[] data = GoodsGallery.get(ctx).imageBytes(gid);
                Bitmap bm = null;
                if (data != null && data.length > 0) { try { bm = BitmapFactory.decodeByteArray(data, 0, data.length); } catch (Throwable ignored) {} }
                Bitmap got = bm; if (got != null) bmCache.put(ck, got);
                // A failed or empty decode leaves the view with only its rounded placeholder
                // background.
                main.post(() -> { if (got != null && ck.equals(iv.getTag())) iv.setImageBitmap(got); });
            });
            return;
        }
        // 否则：按商品图片地址取缩略图
        Bitmap hit = bmCache.get(key);
        if (hit != null) { iv.setImageBitmap(hit); return; }
        if (url.isEmpty()) return;
        iv.setTag(key);
        pool.execute(() -> {
            Bitmap bm = null;
            byte[] data = ImageCache.get(ctx).getThumbBytes(key, url, ImageCache.thumbSize());
            if (data != null && data.length > 0) { try { bm = BitmapFactory.decodeByteArray(data, 0, data.length); } catch (Throwable ignored) {} }
            Bitmap got = bm; if (got != null) bmCache.put(key, got);
            main.post(() -> { if (got != null && key.equals(iv.getTag())) iv.setImageBitmap(got); });
        });
    }

    /**
     * Runs on the main thread from the bell's click listener. It reloads the config, drops every
     * matching watch entry, appends a fresh entry when turning on, and saves. Any exception shows
     * the failure toast.
     */
    private void toggleWatch(String site, String key, String name, boolean on) {
        try {
            JSONObject c = app.config().load();
            JSONObject n = c.optJSONObject("notify");
            if (n == null) { n = new JSONObject(); c.put("notify", n); }
            JSONArray wl = n.optJSONArray("watch_list");
            if (wl == null) { wl = new JSONArray(); n.put("watch_list", wl); }
            JSONArray out = new JSONArray();
            String k = wKey(site, name);
            for (int i=0;i<wl.length();i++){
                JSONObject x = wl.optJSONObject(i);
                if (x == null) continue;
                // Entries match by product key when one is given, otherwise by site|name. For
                // example, with key "" and site s1, an entry with site s1 and the same name is
                // removed.
                boolean same = (x.optString("key","").equals(key) && !key.isEmpty())
                        || (key.isEmpty() && wKey(x.optString("site"), x.optString("name")).equals(k));
                if (!same) out.put(x);
            }
            if (on) out.put(new JSONObject().put("site", site).put("key", key).put("name", name));
            n.put("watch_list", out);
            app.config().save(c);
            // watchKeys always uses wKey(site, name), even though config entries may be matched by
            // key.
            if (on) watchKeys.add(k); else watchKeys.remove(k);
            // 仅更新铃铛颜色 + 背景，不重构列表（重构会让位置跳到顶部）
            ImageView bell = bellViews.get(key);
            if (bell != null) {
                bell.setColorFilter(on ? ON : DIM);
                GradientDrawable bb = new GradientDrawable();
                bb.setColor(on ? 0xFF3A2F16 : 0xCC232020);
                bb.setStroke(dp(1), on ? 0xFF6D5720 : LINE);
                bb.setCornerRadius(dp(9));
                bell.setBackground(bb);
            }
            host.toast(on ? "已加入补货提醒" : "已取消提醒");
        } catch (Throwable e) { host.toast("操作失败"); }
    }

    // ── 已渲染的铃铛，按卡片 key 索引，用于只改颜色 + 背景的局部刷新
    private final Map<String, ImageView> bellViews = new HashMap<>();

    /**
     * Applies the same watched or unwatched tint and background as buildCard. Any exception while
     * styling is ignored.
     */
    private void paintBell(ImageView bell, boolean watched) {
        if (bell == null) return;
        int tint = watched ? ON : DIM;
        try {
            bell.setColorFilter(tint);
            GradientDrawable bb = new GradientDrawable();
            bb.setColor(watched ? 0xFF3A2F16 : 0xCC232020);
            bb.setStroke(dp(1), watched ? 0xFF6D5720 : LINE);
            bb.setCornerRadius(dp(9));
            bell.setBackground(bb);
        } catch (Throwable ignored) {}
    }

    /**
     * Re-reads the watch list after it changed elsewhere. Only bells already built are repainted,
     * and visibleKey is cleared so the next renderList adds the cards again.
     */
    public void syncWatchState() {
        pool.execute(() -> {
            JSONObject cf = app.config().load();
            main.post(() -> {
                JSONArray wl = cf.optJSONObject("notify") == null ? new JSONArray()
                        : cf.optJSONObject("notify").optJSONArray("watch_list");
                watchKeys.clear();
                if (wl != null) for (int i=0;i<wl.length();i++){
                    JSONObject w = wl.optJSONObject(i);
                    if (w != null) watchKeys.add(wKey(w.optString("site"), w.optString("name")));
                }
                // 不重构列表，只重绘已有铃铛
                visibleKey = ""; // 下次 renderList 时强制重建
                for (ImageView bell: bellViews.values()) {
                    Object tag = bell.getTag();
                    if (tag != null) paintBell(bell, watchKeys.contains(tag.toString()));
                }
            });
        });
    }

    private void showHistory() {
        // notifyHistory is read on the pool and the dialog is built on main. Each entry shows a
        // bold title with its ts, then its body.
        pool.execute(() -> {
            JSONArray items = app.notifyHistory();
            main.post(() -> {
                ScrollView sv = new ScrollView(ctx);
                LinearLayout box = new LinearLayout(ctx);
                box.setOrientation(VERTICAL);
                box.setPadding(dp(16), dp(8), dp(16), dp(8));
                if (items.length() == 0) {
                    TextView e = new TextView(ctx); e.setText("暂无补货提醒记录");
                    e.setTextColor(DIM); e.setPadding(dp(10), dp(30), dp(10), dp(30));
                    box.addView(e);
                } else {
                    for (int i=0;i<items.length();i++){
                        JSONObject h = items.optJSONObject(i);
                        if (h == null) continue;
                        TextView t = new TextView(ctx);
                        t.setText(h.optString("title","补货提醒") + "  " + h.optString("ts",""));
                        t.setTextSize(13); t.setTextColor(TXT); t.setTypeface(null, Typeface.BOLD);
                        t.setPadding(0, dp(10), 0, dp(2));
                        box.addView(t);
                        TextView b = new TextView(ctx);
                        b.setText(h.optString("body",""));
                        b.setTextSize(11); b.setTextColor(DIM); b.setPadding(0,0,0,dp(8));
                        box.addView(b);
                    }
                }
                sv.addView(box);
                new AlertDialog.Builder(ctx).setTitle("补货提醒记录").setView(sv)
                        .setPositiveButton("关闭", null)
                        .setNeutralButton("清空记录", (d,w)-> { app.clearNotifyHistory(); host.toast("补货记录已清空"); })
                        .show();
            });
        });
    }

    /** 站点排序：长按站点调整顺序 */
    private void reorderDialog(String sid, String name) {
        // Only directions that stay inside the list are offered. A site that is both first and
        // last gets no dialog.
        List<String> ids = currentSiteIds();
        int idx = ids.indexOf(sid);
        if (idx < 0) return;
        List<String> optsList = new ArrayList<>();
        if (idx > 0) optsList.add("向前移动");
        if (idx < ids.size()-1) optsList.add("向后移动");
        String[] opts = optsList.toArray(new String[0]);
        if (opts.length == 0) return;  // 已经是仅剩的站，啥也动不了
        new AlertDialog.Builder(ctx).setTitle("排序 · " + name).setItems(opts, (d, w) -> {
            // Positions are read again when an option is picked, in case the site list changed
            // while the dialog was open.
            List<String> cur = currentSiteIds();
            int at = cur.indexOf(sid);
            if (at < 0) return;
            if ("向前移动".equals(opts[w]) && at > 0) setOrder(swap(cur, at, at-1));
            else if ("向后移动".equals(opts[w]) && at < cur.size()-1) setOrder(swap(cur, at, at+1));
            renderSites(); renderList();
        }).show();
    }
    /**
     * Returns a copy with two positions exchanged. For example, [a,b,c] with 1 and 0 gives
     * [b,a,c].
     */
    private List<String> swap(List<String> ids, int from, int to) {
        List<String> out = new ArrayList<>(ids);
        String t = out.get(from); out.set(from, out.get(to)); out.set(to, t);
        return out;
    }
    /**
     * Persists the order as comma-joined ids, for example "b,a,c". readOrder splits that string
     * back into a list.
     */
    private void setOrder(List<String> ids) {
        siteOrder = new ArrayList<>(ids);
        StringBuilder sb = new StringBuilder();
        for (String s: ids) { if (sb.length()>0) sb.append(','); sb.append(s); }
        prefs.edit().putString(K_ORDER, sb.toString()).apply();
    }
    /**
     * An empty stored value gives an empty list, which makes sortedSites fall back to
     * DEFAULT_SITE_ORDER.
     */
    private void readOrder() {
        String raw = prefs.getString(K_ORDER, "");
        siteOrder = raw.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(raw.split(",")));
    }

    /**
     * Sites named in the order list come first, in that order, followed by the rest in state
     * order. For example, order [b,a] with state [a,c,b] gives [b,a,c].
     */
    private List<JSONObject> sortedSites() {
        List<JSONObject> out = new ArrayList<>();
        JSONArray arr = state == null ? new JSONArray() : state.optJSONArray("sites");
        if (arr == null) return out;
        Map<String, JSONObject> map = new LinkedHashMap<>();
        for (int i=0;i<arr.length();i++){
            JSONObject s = arr.optJSONObject(i);
            if (s != null) map.put(s.optString("id"), s);
        }
        List<String> order = siteOrder.isEmpty() ? DEFAULT_SITE_ORDER : siteOrder;
        for (String id: order) {
            if (map.containsKey(id)) { out.add(map.get(id)); map.remove(id); }
        }
        out.addAll(map.values());
        return out;
    }
    private List<String> currentSiteIds() {
        List<String> ids = new ArrayList<>();
        for (JSONObject s: sortedSites()) ids.add(s.optString("id"));
        return ids;
    }
    /**
     * Plain linear search by id, used by apply to check that the saved site still exists.
     */
    private boolean containsSite(List<JSONObject> sites, String id) {
        for (JSONObject s: sites) if (id.equals(s.optString("id"))) return true;
        return false;
    }

    // ── 品牌排序 ──
    private static String normBrand(String s) {
        return (s==null?"":s).toLowerCase().replaceAll("[·\\-_/&]"," ").replaceAll("\\s+"," ").trim();
    }
    /**
     * Takes normalised text. An excluded term disqualifies the name, the special marker qualifies
     * it directly, and otherwise the name needs a core term plus a "50 g" or "50克" weight.
     */
    private static boolean isGreenGV(String t) {
        String[] bad = {"golden blend","金色混合","金牌混合","hi-tabaco","hi tobacco","海塔巴克","老船长","ark royal","皇家方舟","方舟皇家"};
        for (String k: bad) if (t.contains(normBrand(k))) return false;
        if (t.contains("绿gv")) return true;
        String[] core = {"golden virginia","金色弗吉尼亚","金弗吉尼亚"};
        boolean hit=false; for (String k: core) if (t.contains(normBrand(k))){hit=true;break;}
        if (!hit) return false;
        // Finds every number followed by g or 克, with optional spaces in between. "30g" alone
        // fails, while text containing both "30g" and "50 g" passes.
        Matcher m = Pattern.compile("(\\d+)\\s*(?:g|克)").matcher(t);
        while (m.find()) if ("50".equals(m.group(1))) return true;
        return false;
    }
    /**
     * Rank 10, the last row, for excluded names, then 0 for isGreenGV. Otherwise the first row
     * from 1 whose term appears wins, and names with no term rank 11, after every group. Row 0's
     * terms are never tested in the loop.
     */
    private static int rankOf(String name) {
        String t = normBrand(name) + " ";
        for (String k: ARK_EXCLUDE) if (t.contains(normBrand(k))) return BRAND_RANK.length-1;
        if (isGreenGV(t)) return 0;
        for (int i=1;i<BRAND_RANK.length;i++)
            for (String k: BRAND_RANK[i]) { String nk=normBrand(k); if (!nk.isEmpty() && t.contains(nk)) return i; }
        return BRAND_RANK.length;
    }

    /**
     * Builds the watch identity: for example, wKey("s1", "x") is "s1|x", and null parts become "".
     */
    private static String wKey(String site, String name) { return (site==null?"":site) + "|" + (name!=null?name:""); }
    /**
     * Substring clamped to the string's length. A string no longer than from comes back unchanged,
     * and null gives "".
     */
    private static String cut(String s, int from, int to) {
        if (s == null) return "";
        if (s.length() <= from) return s;
        return s.substring(from, Math.min(to, s.length()));
    }

    /** 外部切站用：就地选中指定站点 */
    public void selectSite(String siteId) {
        if (siteId == null || siteId.isEmpty()) return;
        site = siteId; status = "all"; query = "";
        prefs.edit().putString(K_SITE, site).putString(K_STATUS, status).apply();
        searchBox.setText("");
        renderSites(); renderChips(); renderList();
        resetListScroll();
    }

    /** 打断正在飞的 fling + 回顶，否则切站后滚动位置和惯性会悬在空页上 */
    private void resetListScroll() {
        if (listScroll == null) return;
        try {
            // Reaches ScrollView's internal scroller through reflection to stop a running fling.
            // Any failure is ignored, and the scrollTo still happens.
            Field f = ScrollView.class.getDeclaredField("mScroller");
            f.setAccessible(true);
            Object scroller = f.get(listScroll);
            if (scroller != null) {
                Method m = scroller.getClass().getMethod("abortAnimation");
                m.invoke(scroller);
            }
        } catch (Throwable ignored) {}
        listScroll.scrollTo(0, 0);
        // 下一帧再打断一次，防止 fling 重启
        listScroll.post(() -> {
            try {
                Field f = ScrollView.class.getDeclaredField("mScroller");
                f.setAccessible(true);
                Object scroller = f.get(listScroll);
                if (scroller != null) {
                    Method m = scroller.getClass().getMethod("abortAnimation");
                    m.invoke(scroller);
                }
            } catch (Throwable ignored) {}
            listScroll.scrollTo(0, 0);
        });
    }

    /** 滑动切站：切到上/下一个站点，带横向滑入动效 */
    private void switchSiteSwipe(boolean next) {
        if (switching) return; // 不叠加
        List<String> ids = currentSiteIds();
        if (ids.size() <= 1) return;
        // A site missing from the list counts as index 0. Swiping past the first or last site does
        // nothing.
        int idx = ids.indexOf(site); if (idx < 0) idx = 0;
        int target = next ? idx + 1 : idx - 1;
        if (target < 0 || target >= ids.size()) return; // 首/末站忽略
        String sid = ids.get(target);
        switchSiteTo(sid, next);
    }

    /** 纯切站（无动画） */
    private void applySite(String sid) {
        // Used when there is no animation, and also inside switchSiteTo while the screenshot
        // covers the list.
        site = sid;
        prefs.edit().putString(K_SITE, site).apply();
        renderSites(); renderChips(); renderList();
        resetListScroll();
    }

    /** 截图滑走 + 新内容从对面滑入的切站动画 */
    private void switchSiteTo(String sid, boolean next) {
        if (sid == null || sid.equals(site) || switching) return;
        List<String> ids = currentSiteIds();
        if (!ids.contains(sid)) return;
        // Before layout the frame has zero size, and a screenshot cannot be taken, so the switch
        // happens without animation.
        int w = listFrame == null ? 0 : listFrame.getWidth();
        int h = listFrame == null ? 0 : listFrame.getHeight();
        if (w <= 0 || h <= 0 || listScroll == null) {
            applySite(sid); return; // 视图尚未布局，直接切
        }

        // 1) 抓当前列表区截图
        Bitmap shot;
        try {
            // The bitmap is filled with the page background before drawing the frame, so
            // transparent areas match the theme. An allocation or draw failure falls back to a
            // plain switch.
            shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(shot);
            cv.drawColor(BG);           // 主题底色
            listFrame.draw(cv);
        } catch (Throwable e) { applySite(sid); return; }

        // 2) 预切站：截图盖住期间渲染新站点内容
        switching = true;
        switchingShot = shot;
        applySite(sid);

        // 3) 截图放到最上层、初始不动；新内容（已在底下）初始位移到对面
        snapView.setImageBitmap(shot);
        snapView.setTranslationX(0f);
        snapView.setVisibility(View.VISIBLE);
        snapView.bringToFront();
        float dir = next ? 1f : -1f; // 下一站：旧图向左出、新图从右入
        // The new list starts one full width away on the opposite side. For next, dir is 1, so it
        // starts at +w and comes in from the right.
        listScroll.setTranslationX(w * dir);

        // 4) 两者同时平移到中心 → 看到内容真的在滑动
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration(300);
        // Quadratic ease-in-out: t = 0.25 maps to 0.125, t = 0.5 to 0.5, and t = 0.75 to 1 −
        // 0.5²/2 = 0.875.
        va.setInterpolator(t -> t < 0.5f ? 2f*t*t : 1f - (float)Math.pow(-2f*t+2f, 2)/2f);
        va.addUpdateListener(anim -> {
            float f = (Float) anim.getAnimatedValue();
            // Both views move together. At f = 0.5 with dir = 1, the screenshot is at −w/2 and the
            // list at +w/2, so their edges meet at the centre.
            snapView.setTranslationX(-dir * w * f);          // 旧图滑走
            listScroll.setTranslationX(w * dir * (1f - f));  // 新内容滑入
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) { endSwitch(shot); }
            @Override public void onAnimationCancel(Animator a) { endSwitch(shot); }
        });
        switchAnim = va;
        va.start();
    }

    /**
     * The running switch animator, plus the screenshot it owns. onDetachedFromWindow uses them to
     * end a switch early.
     */
    private ValueAnimator switchAnim;
    private Bitmap switchingShot;

    /**
     * Hides and clears snapView, resets the list offset, recycles the screenshot and clears the
     * switching flag. Each step checks for null or an already recycled bitmap, so a second call
     * changes nothing.
     */
    private void endSwitch(Bitmap shot) {
        switchAnim = null;
        if (snapView != null) { snapView.setVisibility(View.GONE); snapView.setImageBitmap(null); }
        if (listScroll != null) listScroll.setTranslationX(0f);
        if (shot != null && !shot.isRecycled()) shot.recycle();
        switchingShot = null;
        switching = false;
    }

    /** 冷启动首次采集发现的关注款补货：弹窗列出 */
    public void showColdStartRestocks(JSONArray items) {
        // Each entry becomes a line with the site name, the product name and "+qty 件". If every
        // entry is null, no dialog is shown.
        if (items == null || items.length() == 0) return;
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<items.length();i++){
            JSONObject r = items.optJSONObject(i);
            if (r == null) continue;
            String line = Notifier.siteName(r.optString("site","")) + " · " + r.optString("name","")
                    + "  +" + r.optInt("qty",0) + " 件";
            if (sb.length() > 0) sb.append("\n");
            sb.append(line);
        }
        if (sb.length() == 0) return;
        new AlertDialog.Builder(ctx)
                .setTitle("关注的商品已补货 · " + items.length() + " 款")
                .setMessage(sb.toString())
                .setPositiveButton("知道了", null)
                .show();
    }

    /**
     * Writes the failure reason into the header status line. renderSub also calls this while
     * MonitorApp.bootError is non-empty.
     */
    public void showError(String msg) { subView.setText("启动失败：" + msg); }

    /** 列表滑区：横划切站（系统阈值判定），纵划按 ScrollView 原样。 */
    private final class SwipeScrollView extends ScrollView {
        /**
         * downX and downY hold the touch-down point. swiping means a horizontal gesture was
         * recognised, and pendingUp means this view consumes events until the finger lifts.
         */
        private float downX = 0f, downY = 0f;
        private boolean swiping = false, pendingUp = false;
        private final int touchSlop;
        SwipeScrollView(Context c) {
            super(c);
            touchSlop = ViewConfiguration.get(c).getScaledTouchSlop();
        }
        /**
         * Down resets tracking and leaves the decision to ScrollView. A move that passes the
         * horizontal test steals the gesture from the cards, and every later event is then
         * intercepted too.
         */
        @Override public boolean onInterceptTouchEvent(MotionEvent e) {
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                downX = e.getX(); downY = e.getY();
                swiping = false; pendingUp = false;
                return super.onInterceptTouchEvent(e);
            }
            if (action == MotionEvent.ACTION_MOVE && !swiping) {
                float dx = e.getX() - downX, dy = e.getY() - downY;
                // The move must exceed the touch slop horizontally and be more than 1.5 times the
                // vertical movement. With a slop of 24 px, dx = −80 and dy = 30 passes, since 80 >
                // 24 and 80 > 45.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                    swiping = true; pendingUp = true; // 拦下子视图的触摸
                    return true;
                }
            }
            if (swiping) return true;
            return super.onInterceptTouchEvent(e);
        }
        /**
         * Makes the same horizontal check when no child took the touch, for example a drag that
         * starts in empty space. Until up or cancel, all events are consumed here instead of
         * scrolling.
         */
        @Override public boolean onTouchEvent(MotionEvent e) {
            int action = e.getActionMasked();
            if (!pendingUp && !swiping && action == MotionEvent.ACTION_MOVE) {
                float dx = e.getX() - downX, dy = e.getY() - downY;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                    swiping = true; pendingUp = true;
                }
            }
            if (pendingUp) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    float dx = e.getX() - downX;
                    // The switch fires only on release with |dx| above 2.5 slops, for example more
                    // than 60 px at a 24 px slop. A leftward swipe (dx < 0) goes to the next site,
                    // and a cancel never switches.
                    if (action == MotionEvent.ACTION_UP && Math.abs(dx) > touchSlop * 2.5f) {
                        switchSiteSwipe(dx < 0); // 向左扫（看下一个）
                    }
                    swiping = false; pendingUp = false;
                }
                return true;
            }
            return super.onTouchEvent(e);
        }
    }
}
