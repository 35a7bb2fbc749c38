package com.lansano.stockmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.InetSocketAddress;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BootTest extends AppTest {
    @Test
    public void manifestAppBootsWithEngineAndLocalServer() throws Exception {
        assertEquals("", MonitorApp.bootError);
        assertNotNull(app.engine());
        assertTrue(http("GET", "/api/version", null).startsWith("200 {\"app\":\"haitao-monitor-android\""));
    }

    @Test
    public void bootFailureIsKeptAndShownByTheDashboard() throws Exception {
        app.shutdown();
        try (ServerSocket taken = new ServerSocket()) {
            taken.setReuseAddress(true);
            taken.bind(new InetSocketAddress("127.0.0.1", LocalServer.PORT));
            app.onCreate();
        }
        assertTrue(MonitorApp.bootError, MonitorApp.bootError.startsWith("BindException"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = a.getWindow().getDecorView();
        waitFor(() -> text(screen, "启动失败：" + MonitorApp.bootError) != null);
    }
}
