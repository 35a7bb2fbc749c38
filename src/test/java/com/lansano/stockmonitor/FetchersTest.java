/*
 * Checks each fetcher kind against pages served by a FakeServer. Each test registers the exact
 * request prefix that fetcher must ask for, runs it through fetch, and asserts the JSON products
 * it returns. A request matching no route gets an empty 404, so a change in the query a fetcher
 * builds fails the test. The last test gives each kind an unreadable page and checks the start of
 * the thrown message.
 */
package com.lansano.stockmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** Each site kind against its own pages, as a small server on 127.0.0.1 answers them. */
public class FetchersTest extends AppTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server on a fresh port,
     * which stopShop closes.
     */
    private final FakeServer shop;

    public FetchersTest() throws Exception { shop = new FakeServer(); }

    @After
    public void stopShop() { shop.close(); }

    /**
     * Points base_url at the server's /s path, which is why every route starts with /s. The
     * categories value is wrapped in a one-element category_ids array.
     */
    private JSONArray fetch(String kind, Object categories, int divisor) throws Exception {
        JSONObject cfg = new JSONObject().put("base_url", shop.url("/s")).put("price_divisor", divisor)
                .put("category_ids", new JSONArray().put(categories));
        return Fetchers.forKind(kind).fetch(cfg);
    }

    @Test
    public void baicao() throws Exception {
        shop.page("/s/api/shop/product/list?categoryId=1&page=1&pageSize=500", """
                {"code":0,"data":{"list":[
                 {"ID":11,"title":"骆驼 原味","titleJa":"キャメル","weight":"30","price":1500,"stock":8,"canBuy":true,"categoryId":1,"image":"img/11.jpg"},
                 {"ID":12,"title":"老霍本","titleJa":"","weight":null,"price":900,"stock":3,"canBuy":false,"categoryId":1,"image":null}]}}""");
        JSONArray out = fetch("baicao", 1, 1);
        JSONObject a = out.getJSONObject(0), b = out.getJSONObject(1);
        // The name joins title and weight with a g suffix: "骆驼 原味" and "30" give "骆驼 原味 30g". The
        // second item's null weight leaves its title unchanged.
        assertEquals("骆驼 原味 30g", a.getString("name"));
        assertTrue(a.getBoolean("in_stock"));
        assertEquals(8, a.getInt("qty"));
        // The relative image path is resolved under base_url plus /api/, giving /s/api/img/11.jpg.
        assertEquals(shop.url("/s/api/img/11.jpg"), a.getString("image"));
        assertEquals("老霍本", b.getString("name"));
        // canBuy false outweighs a stock of 3: the item is out of stock, with stock_text 缺货.
        assertFalse(b.getBoolean("in_stock"));
        assertEquals("缺货", b.getString("stock_text"));
    }

    @Test
    public void sakuragou() throws Exception {
        shop.page("/s/index.php?app=search&act=ajax_get_goods&cate_id=2683&page=1", """
                {"done":true,"retval":{"page_info":{"page_count":1},"goods_list":[
                 {"goods_id":"21","goods_name":"AMBER LEAF 30g","cate_name":"手卷","stock":"5","has_stock":"1","price":"1680","default_image":"data/21.jpg"},
                 {"goods_id":"22","goods_name":"CAMEL 30g","cate_name":"手卷","stock":"0","has_stock":"1","price":"1500","default_image":""}]}}""");
        JSONArray out = fetch("sakuragou", 2683, 1);
        JSONObject a = out.getJSONObject(0);
        // The displayed name is not goods_name itself. The Latin goods_name moves to sub, and the
        // weight in it becomes the first tag.
        assertEquals("琥珀叶 30g", a.getString("name"));
        assertEquals("AMBER LEAF 30g", a.getString("sub"));
        assertEquals("30g", a.getJSONArray("tags").getString(0));
        assertEquals(shop.url("/s/data/21.jpg"), a.getString("image"));
        assertEquals("库存 5", a.getString("stock_text"));
        // has_stock "1" with stock "0" still counts as out of stock, so the count decides.
        assertFalse(out.getJSONObject(1).getBoolean("in_stock"));
    }

    @Test
    public void lanshanFollowsTheNextPageLink() throws Exception {
        // The slots are the link prefix, pid, title, image prefix, price text and trailing markup.
        // The extra x class checks that product-title is found among several classes.
        String item = "<div class=\"product-item\"><h4 class=\"product-title x\"><a href=\"%s/p/%s/\">%s</a></h4>"
                + "<img src=\"%s/i.jpg\"><span>%s 日元</span>%s</div>";
        String cart = "<div class=\"btn-add-cart-block\"><button>加入购物车</button></div>";
        // Page 1 holds an in-stock item, an out-of-stock item and a 下一页 link. Page 2 is registered
        // with scope=all, so the test passes only if the fetcher requests that URL. Page 2 has no
        // such link, so paging ends there.
        shop.page("/s/products?category=136&scope=all&page=1", String.format(item, "u", "a1", "Mac Baren 40g", "u", "1,680", cart)
                + String.format(item, "u", "a2", "Stanley 30g", "u", "1,200", "<button>缺货</button>")
                + "<a href=\"/products?category=136&amp;page=2\">下一页</a>");
        shop.page("/s/products?category=136&scope=all&page=2", String.format(item, "u", "a3", "Choice 30g", "u", "900", cart));
        JSONArray out = fetch("lanshan", 136, 1);
        assertEquals(3, out.length());
        JSONObject a = out.getJSONObject(0);
        assertEquals("a1", a.getString("pid"));
        // The thousands comma is dropped: "1,680" gives 1680.0.
        assertEquals(1680.0, a.getDouble("price"), 0);
        assertTrue(a.getBoolean("in_stock"));
        // The page shows no count, so qty is null, while in_stock comes from the add-to-cart
        // block.
        assertTrue(a.isNull("qty"));
        assertFalse(out.getJSONObject(1).getBoolean("in_stock"));
        assertEquals("a3", out.getJSONObject(2).getString("pid"));
    }

    @Test
    public void asuka() throws Exception {
        // The three records are status 1; status 1 with hotProductAmountLimited true and
        // hotProductAvailableToday false; and status 0. Only the first is in stock.
        shop.page("/s/product/list?storefront=leaf&page=1&size=200&categoryId=100005", """
                {"code":200,"data":{"pages":1,"records":[
                 {"id":51,"leafName":"Bali Shag Red","nameJp":"バリ","spec":"50g","price":2000,"status":1,"mainImage":"https://x/51.jpg"},
                 {"id":52,"leafName":"Hot Blend","price":900,"status":1,"hotProductAmountLimited":true,"hotProductAvailableToday":false},
                 {"id":53,"name":"Stanley","price":1400,"status":0}]}}""");
        JSONArray out = fetch("asuka", 100005, 1);
        assertEquals("Bali Shag Red", out.getJSONObject(0).getString("name"));
        assertTrue(out.getJSONObject(0).getBoolean("in_stock"));
        assertEquals("50g", out.getJSONObject(0).getJSONArray("tags").getString(0));
        assertFalse(out.getJSONObject(1).getBoolean("in_stock"));
        assertFalse(out.getJSONObject(2).getBoolean("in_stock"));
    }

    @Test
    public void ribenyanPassesTheInterstitialWithItsCookie() throws Exception {
        String cards = "<div class=\"d-flex py-2 border-bottom\"><img src=\"./img/61.jpg\"><p class=\"mb-1\">新品 Amber Leaf 30g</p>"
                + "<p class=\"mb-1 text-muted small\">手卷 30g</p><p class=\"mb-3\">1700 円</p><span data-bs-title=\"货号: RY61\"></span>"
                + "<button onclick=\"cartgoods_add(this, 61)\">购买</button></div>"
                + "<div class=\"d-flex py-2 border-bottom\"><p class=\"mb-1\">Che 25g</p><p class=\"mb-3\">1,600</p>"
                + "<span data-bs-title=\"货号: RY62\"></span><span>不可预定</span></div>";
        AtomicBoolean interstitialShown = new AtomicBoolean();
        shop.route("/s/?m=goods&a=list&goods_type=3&ftype=4", ex -> {
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            // Trace: the first request fails the check and gets the redirect script and an rb=1
            // cookie. After that, a request containing loading= passes only with that cookie, and
            // one without loading= passes outright.
            boolean pass = interstitialShown.get() && (!ex.getRequestURI().toString().contains("loading=") || "rb=1".equals(cookie));
            if (!pass) {
                interstitialShown.set(true);
                ex.getResponseHeaders().add("Set-Cookie", "rb=1; Path=/");
            }
            String body = pass ? cards : "<script>window.location.href=\"/?m=goods&amp;a=list&amp;goods_type=3&amp;ftype=4&amp;loading=1\";</script>";
            return new FakeServer.Reply(200, body.getBytes(StandardCharsets.UTF_8), "text/html");
        });
        JSONObject cfg = new JSONObject().put("base_url", shop.url("/s"))
                .put("category_ids", new JSONArray().put(new JSONObject().put("goods_type", 3).put("ftype", 4)));
        JSONArray out = Fetchers.forKind("ribenyan").fetch(cfg);
        assertEquals(2, out.length());
        JSONObject a = out.getJSONObject(0);
        // pid is the text after the label in data-bs-title, and the leading 新品 is cut from the
        // name.
        assertEquals("RY61", a.getString("pid"));
        assertEquals("Amber Leaf 30g", a.getString("name"));
        assertEquals(shop.url("/s/img/61.jpg"), a.getString("image"));
        assertEquals(shop.url("/s/?m=goods&a=list&brand=67&goods_type=3&ftype=4"), a.getString("url"));
        // The first card is in stock through its cartgoods_add button. The second card has no
        // button, its 不可预定 span becomes stock_text, and its "1,600" without 円 still reads as
        // 1600.0.
        assertTrue(a.getBoolean("in_stock"));
        assertEquals("不可预定", out.getJSONObject(1).getString("stock_text"));
        assertEquals(1600.0, out.getJSONObject(1).getDouble("price"), 0);
    }

    @Test
    public void kasugashojiCountsLowStockOnly() throws Exception {
        shop.page("/s/wp-json/wc/store/v1/products?per_page=100&page=1&category=14164", """
                [{"id":41,"name":"Golden Virginia 30g","permalink":"https://k/41","is_in_stock":true,"low_stock_remaining":3,
                  "prices":{"price":"1650"},"images":[{"src":"https://k/41.jpg"}],"categories":[{"name":"シャグ"}]},
                 {"id":42,"name":"Drum 50g","is_in_stock":true,"low_stock_remaining":null,"prices":{"price":"2100"}},
                 {"id":43,"name":"Pepe 30g","is_in_stock":false,"prices":{"price":"1400"}}]""");
        JSONArray out = fetch("woocommerce", 14164, 1);
        // qty comes only from low_stock_remaining. A value of 3 gives qty 3 and 仅剩 3 件, while null
        // gives a null qty and 有货 for an in-stock item.
        assertEquals(3, out.getJSONObject(0).getInt("qty"));
        assertEquals("仅剩 3 件", out.getJSONObject(0).getString("stock_text"));
        assertEquals("https://k/41.jpg", out.getJSONObject(0).getString("image"));
        assertTrue(out.getJSONObject(1).isNull("qty"));
        assertEquals("有货", out.getJSONObject(1).getString("stock_text"));
        assertFalse(out.getJSONObject(2).getBoolean("in_stock"));
    }

    @Test
    public void huashengDividesPricesAndPrefersThumbnails() throws Exception {
        // The prefix ends at _fields=, so any field list the fetcher appends still matches.
        shop.page("/s/wp-json/wc/store/v1/products?per_page=100&page=1&category=84&_fields=", """
                [{"id":71,"name":"Camel Yellow 30g","permalink":"https://h/71","short_description":"","description":"<p>手卷 烟丝</p>",
                  "is_in_stock":true,"prices":{"price":"3550","currency_symbol":"RM"},"images":[{"src":"https://h/71.jpg","thumbnail":"https://h/71-t.jpg"}]},
                 {"id":72,"name":"Amber Leaf 30g","is_in_stock":false,"prices":{"price":"3600"}}]""");
        // Divisor 100 turns the price "3550" into 35.5.
        JSONArray out = fetch("huasheng", 84, 100);
        JSONObject a = out.getJSONObject(0);
        assertEquals(35.5, a.getDouble("price"), 0);
        assertEquals("RM", a.getString("currency"));
        // The thumbnail wins over src. The currency comes from currency_symbol. sub is the
        // description with its tags stripped, since short_description is empty.
        assertEquals("https://h/71-t.jpg", a.getString("image"));
        assertEquals("手卷 烟丝", a.getString("sub"));
        assertTrue(a.getBoolean("in_stock"));
        assertFalse(out.getJSONObject(1).getBoolean("in_stock"));
    }

    @Test
    public void pagesThatCannotBeReadFailTheFetch() throws Exception {
        // Broad prefixes catch whatever query each kind builds. The asuka page's empty records
        // array counts as a failure, not as zero products.
        shop.page("/s/api/shop/", "{\"code\":401}")
                .page("/s/index.php", "{\"done\":false}")
                .page("/s/products", "<html>维护中</html>")
                .page("/s/product/list", "{\"code\":200,\"data\":{\"records\":[]}}")
                .page("/s/wp-json/", "<html>blocked</html>");
        String[][] cases = {{"baicao", "百草接口 code=401"}, {"sakuragou", "樱花接口 done=false"},
                {"lanshan", "岚山分类 1 未解析到商品"}, {"asuka", "飞鸟接口未取到商品"}, {"woocommerce", "春日返回非 JSON"}};
        for (String[] c : cases) {
            // fail throws an AssertionError, which is not an Exception, so the catch below cannot
            // swallow a fetch that wrongly succeeded.
            try {
                fetch(c[0], 1, 1);
                fail(c[0]);
            } catch (Exception e) {
                // Only the start of each message is fixed. The lanshan message includes the
                // category id 1 that fetch passes.
                assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().startsWith(c[1]));
            }
        }
    }
}
