/*
 * Drives the app's local HTTP API through the inherited http helper, whose reply is the status, a
 * space and then the body. It covers state, CSV and history reads after seeding the store, the
 * served pages and icon, config changes through POST routes, and the image proxy against a
 * FakeServer.
 */
package com.lansano.stockmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The local HTTP API on its real socket, 127.0.0.1:8899. */
public class LocalServerTest extends AppTest {

    /**
     * Fails with the whole reply as the message unless it starts with "200 ", then parses what
     * follows those 4 characters.
     */
    private static JSONObject json(String reply) throws Exception {
        assertTrue(reply, reply.startsWith("200 "));
        return new JSONObject(reply.substring(4));
    }

    @Test
    public void getRoutesAnswerFromTheStore() throws Exception {
        seed("sakuragou", product("1", "琥珀叶 30g", true, 12), product("2", "骆驼 30g", false, 0));
        JSONObject state = json(http("GET", "/api/state", null));
        assertEquals(2, state.getJSONObject("stats").getInt("total"));
        assertEquals(1, state.getJSONObject("stats").getInt("in_stock"));
        // A product's key is its site, a colon and its id.
        assertEquals("sakuragou:1", state.getJSONArray("products").getJSONObject(0).getString("key"));
        assertEquals(7, state.getJSONArray("sites").length());
        assertTrue(http("GET", "/api/export.csv", null).contains("\"樱花\",\"琥珀叶 30g\",1500.0,\"有货\",是"));
        assertEquals(0, json(http("GET", "/api/notify/history", null)).getJSONArray("items").length());
        // Unknown paths still answer 200, with an error body, for GET and POST alike.
        assertEquals("not found", json(http("GET", "/api/nothing", null)).getString("error"));
        assertEquals("not found", json(http("POST", "/api/nothing", "{}")).getString("error"));
    }

    @Test
    public void pagesAndIconAreServed() throws Exception {
        assertTrue(http("GET", "/", null).contains("fetch('/api/state')"));
        assertTrue(http("GET", "/shop.html", null).contains("/img?k="));
        assertTrue(http("GET", "/app.ico", null).startsWith("200 "));
    }

    @Test
    public void postRoutesChangeTheConfig() throws Exception {
        seed("sakuragou", product("1", "琥珀叶 30g", true, 12));
        String add = "{\"op\":\"add\",\"site\":\"sakuragou\",\"key\":\"sakuragou:1\",\"name\":\"琥珀叶 30g\"}";
        assertEquals(1, json(http("POST", "/api/notify/watch", add)).getInt("count"));
        // Adding the same key again leaves the count at 1.
        assertEquals(1, json(http("POST", "/api/notify/watch", add)).getInt("count"));
        // notify is merged key by key, so the watch list survives a change of another notify key
        http("POST", "/api/config", "{\"notify\":{\"desktop\":false}}");
        JSONObject notify = app.config().load().getJSONObject("notify");
        assertFalse(notify.getBoolean("desktop"));
        assertEquals("sakuragou:1", notify.getJSONArray("watch_list").getJSONObject(0).getString("key"));
        // Hiding the only product empties the product list in state.
        http("POST", "/api/hide", "{\"key\":\"sakuragou:1\"}");
        assertEquals(0, json(http("GET", "/api/state", null)).getJSONArray("products").length());
        // The first refresh runs, and an immediate second one is refused with throttled.
        assertFalse(json(http("POST", "/api/refresh", null)).has("throttled"));
        assertTrue(json(http("POST", "/api/refresh", null)).getBoolean("throttled"));
        String remove = "{\"op\":\"remove\",\"key\":\"sakuragou:1\"}";
        assertEquals(0, json(http("POST", "/api/notify/watch", remove)).getInt("count"));
    }

    @Test
    public void imgDownloadsFromAllowListedHostsAndKeepsWhatItGot() throws Exception {
        byte[] jpeg;
        // A real JPEG from the app's assets serves as the downloaded image.
        try (InputStream in = app.getAssets().open("gallery/jp/J001.jpg")) { jpeg = in.readAllBytes(); }
        String image;
        try (FakeServer shop = new FakeServer()) {
            shop.route("/api/img/1.jpg", ex -> new FakeServer.Reply(200, jpeg, "image/jpeg"));
            // ribenbaicao.com resolves to this machine in the tests (src/test/resources/hosts)
            image = shop.url("/api/img/1.jpg").replace("127.0.0.1", "ribenbaicao.com");
            // The first request downloads the JPEG from the allow-listed host while the server is
            // up.
            assertTrue(http("GET", "/img?k=ribenbaicao:1&w=64&u=" + URLEncoder.encode(image, StandardCharsets.UTF_8), null).startsWith("200 "));
        }
        // The server is closed by now, so this answer, under another k but the same URL, must come
        // from what the first request kept.
        assertTrue(http("GET", "/img?k=ribenbaicao:2&u=" + URLEncoder.encode(image, StandardCharsets.UTF_8), null).startsWith("200 "));
        String other = image.replace("ribenbaicao.com", "127.0.0.1");
        assertEquals("404 ", http("GET", "/img?k=x:1&u=" + URLEncoder.encode(other, StandardCharsets.UTF_8), null));
    }
}
