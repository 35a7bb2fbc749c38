package com.lansano.stockmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ConfigTest extends AppTest {
    @Test
    public void loadRepairsAnOldConfig() throws Exception {
        String garbled = new String("琥珀叶".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        JSONObject old = new JSONObject()
                .put("schedule", new JSONObject().put("interval_seconds", 300))
                .put("sites", new JSONObject().put("tobaccojp", new JSONObject().put("kind", "x"))
                        .put("sakuragou", new JSONObject().put("kind", "sakuragou").put("name", "我的樱花")))
                .put("notify", new JSONObject().put("webhook", "https://hook").put("watch_list",
                        new JSONArray().put(new JSONObject().put("name", garbled).put("key", "sakuragou:1"))));
        Files.write(app.config().getFile().toPath(), old.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject c = app.config().load();
        assertFalse(c.getJSONObject("notify").has("webhook"));
        assertEquals("琥珀叶", c.getJSONObject("notify").getJSONArray("watch_list").getJSONObject(0).getString("name"));
        JSONObject sites = c.getJSONObject("sites");
        assertFalse(sites.has("tobaccojp"));
        assertEquals("我的樱花", sites.getJSONObject("sakuragou").getString("name"));
        assertEquals("woocommerce", sites.getJSONObject("kasugashoji").getString("kind"));
        assertEquals(100, sites.getJSONObject("huasheng").getInt("price_divisor"));
        String saved = new String(Files.readAllBytes(app.config().getFile().toPath()), StandardCharsets.UTF_8);
        assertFalse(saved.contains("tobaccojp"));
        assertFalse(saved.contains("webhook"));
    }

    @Test
    public void unreadableFileIsReplacedByDefaults() throws Exception {
        Files.write(app.config().getFile().toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        JSONObject c = app.config().load();
        assertEquals(7, c.getJSONObject("sites").length());
        assertEquals("08:00", c.getJSONObject("schedule").getString("start"));
        assertTrue(new JSONObject(new String(Files.readAllBytes(app.config().getFile().toPath()), StandardCharsets.UTF_8)).has("notify"));
    }
}
