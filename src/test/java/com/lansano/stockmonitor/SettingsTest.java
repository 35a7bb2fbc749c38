package com.lansano.stockmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The 我的 entries. The log and update servers are the build's stub.url, 127.0.0.1:8898. */
public class SettingsTest extends ScreenTest {

    @Test
    public void entriesReachTheirCalls() throws Exception {
        app.engine().setPaused(false);
        settings("暂停采集");
        assertTrue(app.engine().isPaused());
        settings("测试通知");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("樱花 · 补货 1 款", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
        settings("退出");
        assertTrue(((ScheduledExecutorService) field(app, "scheduler")).isShutdown());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logShowsRunLogAndCrashRecordThenClears() throws Exception {
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new IllegalStateException("boom"));
        assertTrue(app.lastCrash().contains("线程 worker"));
        settings("运行日志");
        AlertDialog d = dialog();
        assertNotNull(find(d.getWindow().getDecorView(), t -> t.toString().startsWith("===== 环境头")
                && t.toString().contains("===== 崩溃记录") && t.toString().contains("IllegalStateException: boom")));
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", app.lastCrash());
        assertEquals("", CrashLog.read());
    }

    @Test
    public void logUploadSendsTheLogText() throws Exception {
        AtomicReference<String> got = new AtomicReference<>();
        try (FakeServer logs = new FakeServer(8898)) {
            logs.route("/log", ex -> {
                try {
                    got.set(ex.getRequestHeaders().getFirst("X-Log-Key") + "|" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                } catch (Exception e) { throw new RuntimeException(e); }
                return new FakeServer.Reply(200, "ok".getBytes(), "text/plain");
            });
            settings("运行日志");
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        }
        assertTrue(got.get(), got.get().matches("(?s)[^|]+\\|===== 环境头.*"));
    }

    @Test
    public void failedUpdateCheckIsToasted() throws Exception {
        settings("检查更新");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("检查失败：ConnectException"));
    }

    @Test
    public void newerVersionDownloadsAndOpensTheInstaller() throws Exception {
        byte[] apk = "a package".getBytes(StandardCharsets.UTF_8);
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", b));
        try (FakeServer update = new FakeServer(8898)) {
            String version = "{\"code\":2,\"name\":\"1.1\",\"note\":\"修复\",\"url\":\"" + update.url("/update/app.apk")
                    + "\",\"sha256\":\"" + sha + "\"}";
            update.page("/update/version.json", version).route("/update/app.apk", ex -> new FakeServer.Reply(200, apk, "application/octet-stream"));
            settings("检查更新");
            waitFor(() -> dialog() != null && "发现新版本 1.1".contentEquals(shadowOf(dialog()).getTitle()));
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AtomicReference<Intent> started = new AtomicReference<>();
            waitFor(() -> started.updateAndGet(i -> i != null ? i : shadowOf(app).getNextStartedActivity()) != null);
            Intent install = started.get();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("com.lansano.stockmonitor.fileprovider", install.getData().getAuthority());
        }
    }
}
