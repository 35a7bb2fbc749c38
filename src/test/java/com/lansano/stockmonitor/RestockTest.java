/*
 * Polls watched sakuragou and lanshan products from a FakeServer across rounds and checks the
 * effects of a restock. These are the notifications read through the Robolectric shadow, the
 * notify history, stored events, restock24h, and the restock flag in /api/state. It also checks
 * that the first round after each start only offers in-stock watched items through
 * takeColdStartRestocks. Finally, it traces the quantity rule by calling Alerts.check directly.
 */
package com.lansano.stockmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** Watched products coming back: notifications, history, events, the restock mark, the cold round. */
public class RestockTest extends AppTest {
    private final FakeServer shop;
    /**
     * This is goods(1) with its stock of 6 set to 0, so the one product starts out of stock. The
     * one-element arrays let the routes serve whatever page a test set last.
     */
    private final String[] sakuragou = {PollEngineTest.goods(1).replace("\"6\"", "\"0\"")};
    private final String[] lanshan = {lanshanPage(false)};

    public RestockTest() throws Exception {
        shop = new FakeServer();
        shop.route("/sakuragou/", ex -> new FakeServer.Reply(200, sakuragou[0].getBytes(StandardCharsets.UTF_8), "application/json"));
        shop.route("/lanshan/", ex -> new FakeServer.Reply(200, lanshan[0].getBytes(StandardCharsets.UTF_8), "text/html"));
    }

    @After
    public void stopShop() { shop.close(); }

    /** One lanshan product, which carries no quantity. */
    static String lanshanPage(boolean inStock) {
        return "<div class=\"product-item\"><h4 class=\"product-title\"><a href=\"https://l/p/bn/\">Blue Note 30g</a></h4>"
                + "<span>1500 日元</span>" + (inStock ? "<div class=\"btn-add-cart-block\">加入购物车</div>" : "") + "</div>";
    }

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    @Test
    public void watchedRestockNotifiesOncePerSiteAndIsMarked() throws Exception {
        configFor(shop, "sakuragou", "lanshan");
        watch("sakuragou", "sakuragou:1", "Camel 1 30g");
        watch("lanshan", "lanshan:bn", "Blue Note 30g");
        pollOnce();
        sakuragou[0] = PollEngineTest.goods(1);
        lanshan[0] = lanshanPage(true);
        // The first round was the cold one with both products out of stock; this round sees both
        // come back.
        pollOnce();
        assertEquals(2, notifications());
        assertEquals(2, app.notifyHistory().length());
        JSONArray events = store.recentEvents(10);
        assertEquals(2, events.length());
        assertEquals("restock", events.getJSONObject(0).getString("kind"));
        JSONObject state = new JSONObject(http("GET", "/api/state", null).substring(4));
        assertEquals(2, state.getJSONObject("stats").getInt("restock24h"));
        JSONArray products = state.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) assertTrue(products.getJSONObject(i).getBoolean("restock"));
        // A third round with nothing changed adds no notification.
        pollOnce();
        assertEquals(2, notifications());
    }

    @Test
    public void firstRoundAfterEachStartIsColdAndOffersWhatIsInStock() throws Exception {
        sakuragou[0] = PollEngineTest.goods(1);
        configFor(shop, "sakuragou");
        watch("sakuragou", "sakuragou:1", "Camel 1 30g");
        pollOnce();
        // The cold first round notifies nothing and hands the in-stock watched item to
        // takeColdStartRestocks instead.
        assertEquals(0, notifications());
        assertEquals("sakuragou:1", app.takeColdStartRestocks().getJSONObject(0).getString("key"));
        sakuragou[0] = PollEngineTest.goods(1).replace("\"6\"", "\"0\"");
        pollOnce();
        app.shutdown();
        // shutdown then onCreate restart the app, so the next round is cold again and the change
        // from 0 to 6 brings no notification.
        app.onCreate();
        sakuragou[0] = PollEngineTest.goods(1);
        pollOnce();
        assertEquals(0, notifications());
        assertEquals(1, app.takeColdStartRestocks().length());
    }

    @Test
    public void restockRuleNeedsZeroThenFiveInStockAndReportsOnce() throws Exception {
        watch("sakuragou", "sakuragou:9", "Camel");
        JSONObject cfg = app.config().load();
        Alerts alerts = new Alerts(app);
        int[] qty = {0, 4, 0, 7, 9, 0, 6};
        // Trace: 4 after 0 is under five; 7 after 0 is reported; 9 follows a report with no zero
        // between; 6 after a new 0 is reported again.
        boolean[] reported = {false, false, false, true, false, false, true};
        for (int i = 0; i < qty.length; i++) {
            store.storeSite("sakuragou", new JSONArray().put(product("9", "Camel", qty[i] > 0, qty[i])), Alerts.now());
            assertEquals("round " + i, reported[i], alerts.check(cfg, false, "sakuragou").length() == 1);
        }
    }
}
