/*
 * Runs polling rounds through pollOnce against sakuragou and ribenbaicao pages from a FakeServer,
 * then checks the stored products and the per-site meta keys for status, error, fail kind and fail
 * streak. One failing site leaves the others stored, and pruning waits when a round returns too
 * few products. A failed site is retried at round end and later skipped in some rounds.
 */
package com.lansano.stockmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

/** Rounds over the configured sites: storing, pruning, and what a failing site gets. */
public class PollEngineTest extends AppTest {
    private final FakeServer shop;

    public PollEngineTest() throws Exception { shop = new FakeServer(); }

    @After
    public void stopShop() { shop.close(); }

    /** A sakuragou page listing goods 1..n, the first of them in stock. */
    static String goods(int n) {
        // goods(2) gives ids 1 and 2, named Camel 1 30g and Camel 2 30g, with stock 6 and 0 and
        // price 1500 each. No page_info is written.
        StringBuilder b = new StringBuilder("{\"done\":true,\"retval\":{\"goods_list\":[");
        for (int i = 1; i <= n; i++) {
            b.append(i > 1 ? "," : "").append("{\"goods_id\":\"").append(i).append("\",\"goods_name\":\"Camel ").append(i)
             .append(" 30g\",\"stock\":\"").append(i == 1 ? 6 : 0).append("\",\"has_stock\":\"1\",\"price\":\"1500\"}");
        }
        return b.append("]}}").toString();
    }

    @Test
    public void roundStoresSitesWhileAFailingOneGetsItsStatus() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        shop.page("/sakuragou/", goods(2)).route("/ribenbaicao/", ex -> {
            calls.incrementAndGet();
            return new FakeServer.Reply(503, "busy".getBytes(StandardCharsets.UTF_8), "text/plain");
        });
        // ribenbaicao comes first, so its failure must not keep sakuragou from being stored.
        configFor(shop, "ribenbaicao", "sakuragou");
        pollOnce();
        assertEquals(2, store.countSite("sakuragou"));
        assertEquals("正常", store.metaGet("status:sakuragou", ""));
        assertEquals(1, store.productByKey("sakuragou:1").getInt("in_stock"));
        assertEquals("失败", store.metaGet("status:ribenbaicao", ""));
        assertTrue(store.metaGet("error:ribenbaicao", ""), store.metaGet("error:ribenbaicao", "").startsWith("站点服务器故障 HTTP 503 @ "));
        assertEquals("server", store.metaGet("last_fail_kind:ribenbaicao", ""));
        assertEquals("1", store.metaGet("fail_streak:ribenbaicao", ""));
        // three tries, and a server fault is not fetched again at the end of the round
        assertEquals(3, calls.get());
    }

    @Test
    public void pruningWaitsWhileARoundBringsUnderEightyPercent() throws Exception {
        // The one-element array lets the route serve whatever page the test set last.
        String[] page = {goods(6)};
        shop.route("/sakuragou/", ex -> new FakeServer.Reply(200, page[0].getBytes(StandardCharsets.UTF_8), "application/json"));
        configFor(shop, "sakuragou");
        pollOnce();
        page[0] = goods(4);
        pollOnce();
        // 4 of 6 is about 67%, under 80%, so the round is marked 数据不全 and none of the six are
        // pruned.
        assertEquals("数据不全", store.metaGet("status:sakuragou", ""));
        assertEquals(6, store.countSite("sakuragou"));
        page[0] = goods(5);
        pollOnce();
        // 5 of 6 is about 83%, so product 6 is pruned and the status returns to 正常.
        assertEquals("正常", store.metaGet("status:sakuragou", ""));
        assertEquals(null, store.productByKey("sakuragou:6"));
        // a watched product is kept though it is gone from the shop's page
        watch("sakuragou", "sakuragou:5", "Camel 5 30g");
        page[0] = goods(4);
        pollOnce();
        // 4 of 5 is exactly 80%, not under the threshold, yet the watched product 5 stays, leaving
        // 5.
        assertEquals(5, store.countSite("sakuragou"));
    }

    @Test
    public void networkFailureIsRetriedAtRoundEndThenBackedOff() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        shop.route("/sakuragou/", ex -> {
            calls.incrementAndGet();
            return new FakeServer.Reply(200, "<html>not json</html>".getBytes(StandardCharsets.UTF_8), "text/html");
        });
        configFor(shop, "sakuragou");
        pollOnce();
        // A 200 carrying HTML is recorded as net rather than server. One call fails in the round
        // and one fails at round end, giving 2 calls and a streak of 2.
        assertEquals("net", store.metaGet("last_fail_kind:sakuragou", ""));
        assertEquals(2, calls.get());
        assertEquals("2", store.metaGet("fail_streak:sakuragou", ""));
        // past the start-up window, a streak of 2 fetches the site every other round
        Field until = PollEngine.class.getDeclaredField("fastRetryUntil");
        until.setAccessible(true);
        // Setting the private fastRetryUntil to 0 by reflection ends the start-up window.
        until.setLong(app.engine(), 0);
        pollOnce();
        assertEquals(2, calls.get());
        pollOnce();
        assertEquals(3, calls.get());
    }
}
