package com.lansano.stockmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** DashboardHome's own jobs, from the main screen. */
public class DashboardTest extends ScreenTest {

    @Test
    public void opensOnTheDashboardWithCardsAndGalleryThumbnails() throws Exception {
        assertTrue(shown("骆驼 Menthol 30g"));
        assertFalse(shown("老霍本 黄标 40g"));
        assertNotNull(text(screen, "1500円"));
        ViewGroup card = (ViewGroup) text(screen, "琥珀叶 30g").getParent().getParent();
        ImageView thumb = (ImageView) card.getChildAt(0);
        waitFor(() -> thumb.getDrawable() != null);
    }

    @Test
    public void chipTapAndSwipeSwitchTheSite() throws Exception {
        tap("百草");
        waitFor(() -> shown("老霍本 黄标 40g") && !shown("琥珀叶 30g"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View list = (View) field(dashboard, "listScroll");
        long t = SystemClock.uptimeMillis();
        float[][] moves = {{100, 200}, {160, 203}, {260, 205}};
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 200, 0));
        for (float[] m : moves) list.dispatchTouchEvent(MotionEvent.obtain(t, t += 16, MotionEvent.ACTION_MOVE, m[0], m[1], 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_UP, 260, 205, 0));
        waitFor(() -> shown("琥珀叶 30g") && !shown("老霍本 黄标 40g"));
    }

    @Test
    public void longPressMovesASiteAndTheOrderIsKept() throws Exception {
        ((View) text(screen, "百草").getParent()).performLongClick();
        assertEquals("向前移动", shadowOf(dialog()).getItems()[0]);
        shadowOf(dialog()).clickOnItem(0);
        assertTrue(app.getSharedPreferences("haitao_dash_prefs", 0).getString("order", "").startsWith("ribenbaicao,sakuragou,"));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        DashboardHome home = (DashboardHome) field(again, "dashboard");
        LinearLayout sites = (LinearLayout) field(home, "sitesRow");
        waitFor(() -> sites.getChildCount() > 0);
        assertEquals("百草", ((TextView) ((ViewGroup) sites.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    @Test
    public void filterChipsAndSearchNarrowTheList() throws Exception {
        ViewGroup inChip = (ViewGroup) text(screen, "有货").getParent();
        assertEquals("1", ((TextView) inChip.getChildAt(1)).getText().toString());
        tap("有货");
        waitFor(() -> shown("琥珀叶 30g") && !shown("骆驼 Menthol 30g"));
        tap("缺货");
        waitFor(() -> !shown("琥珀叶 30g") && shown("骆驼 Menthol 30g"));
        tap("全部");
        ((TextView) field(dashboard, "searchBox")).setText("menthol");
        waitFor(() -> !shown("琥珀叶 30g") && shown("骆驼 Menthol 30g"));
    }

    @Test
    public void secondRefreshWithinFifteenSecondsIsThrottled() throws Exception {
        ((View) field(dashboard, "refreshBtn")).performClick();
        assertEquals("正在获取最新库存…", ShadowToast.getTextOfLatestToast());
        tap("首页");
        assertEquals("正在刷新或刚刚刷新过，请稍候", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bellAddsAndRemovesTheWatchEntry() throws Exception {
        ImageView bell = ((Map<String, ImageView>) field(dashboard, "bellViews")).get("sakuragou:1");
        bell.performClick();
        JSONArray wl = app.config().load().getJSONObject("notify").getJSONArray("watch_list");
        assertEquals("sakuragou:1", wl.getJSONObject(0).getString("key"));
        assertEquals("琥珀叶 30g", wl.getJSONObject(0).getString("name"));
        assertEquals("已加入补货提醒", ShadowToast.getTextOfLatestToast());
        bell.performClick();
        assertEquals(0, app.config().load().getJSONObject("notify").getJSONArray("watch_list").length());
    }

    @Test
    public void historyDialogListsTheRecordsAndClearsThem() throws Exception {
        new Notifier(app).notifySiteRestocks("sakuragou", new JSONArray().put(new JSONObject()
                .put("name", "琥珀叶 30g").put("qty", 6).put("stock_text", "库存 0 → 6（补货 6）")));
        ShadowAlertDialog.reset();
        ((View) field(dashboard, "historyBtn")).performClick();
        waitFor(() -> dialog() != null);
        AlertDialog d = dialog();
        assertNotNull(text(d.getWindow().getDecorView(), "琥珀叶 30g ｜ 库存 0 → 6（补货 6）"));
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, app.notifyHistory().length());
    }

    @Test
    public void restockNotificationTapSelectsItsSite() throws Exception {
        new Notifier(app).notifySiteRestocks("ribenbaicao", new JSONArray().put(new JSONObject().put("name", "老霍本 黄标 40g")));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        waitFor(() -> shown("老霍本 黄标 40g") && !shown("琥珀叶 30g"));
    }

    @Test
    public void cardTapOpensTheProductInTheAppsWebView() throws Exception {
        tap("商城");
        WebView web = (WebView) field(activity, "web");
        assertEquals("http://127.0.0.1:8899/shop.html", shadowOf(web).getLastLoadedUrl());
        activity.onBackPressed();
        assertTrue(dashboard.isShown());
        ((View) text(screen, "琥珀叶 30g").getParent().getParent().getParent()).performClick();
        assertEquals("https://shop.test/p/1", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.isShown());
        assertFalse(dashboard.isShown());
    }

    @Test
    public void coldRoundOffersTheWatchedProductsInStock() throws Exception {
        try (FakeServer shop = new FakeServer()) {
            shop.page("/sakuragou/", PollEngineTest.goods(1));
            configFor(shop, "sakuragou");
            watch("sakuragou", "sakuragou:1", "骆驼 1 30g");
            pollOnce();
        }
        waitFor(() -> dialog() != null && "关注的商品已补货 · 1 款".contentEquals(shadowOf(dialog()).getTitle()));
        assertEquals("樱花 · 骆驼 1 30g  +6 件", shadowOf(dialog()).getMessage().toString());
    }
}
