package com.lansano.stockmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The gallery the app loads from its assets at boot. */
public class GalleryTest extends AppTest {
    @Test
    public void matchesByAliasThenFingerprintInTheSitesRegion() {
        GoodsGallery g = GoodsGallery.get(app);
        assertEquals("J001", g.matchId("琥珀叶 30g", "sakuragou"));
        assertEquals("J002", g.matchId("骆驼 原味 30g", "ribenbaicao"));
        assertEquals("M001", g.matchId("Camel Yellow 30g", "huasheng"));
        assertEquals("M002", g.matchId("Amber Leaf Menthol 30g", "huasheng"));
        // The plain Latin brand name, and a colour word that belongs to another brand's name.
        assertEquals("J002", g.matchId("Camel Original 30g", "sakuragou"));
        assertEquals("J003", g.matchId("Bali Shag Red 50g", "asuka"));
        assertEquals("J003", g.matchId("巴厘岛 红 50g", "asuka"));
        assertNull(g.matchId("Amber Leaf Menthol 30g", "sakuragou"));
        assertNull(g.matchId("Zig Zag papers", "sakuragou"));
        for (String id : new String[]{"J001", "J002", "J003", "M001", "M002"}) {
            byte[] b = g.imageBytes(id);
            assertTrue(id, b != null && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8);
        }
    }
}
