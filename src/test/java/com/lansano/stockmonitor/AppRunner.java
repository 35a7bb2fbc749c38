package com.lansano.stockmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of the start (run.sh), not a test: Robolectric stands for the phone. The
 * Application and MainActivity come from the manifest; the main looper then runs in step with the
 * wall clock until Ctrl-C, or for -Dminutes, and every few seconds the screen is written to
 * screen.png. Left out of the normal test run by surefire's excludes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class AppRunner {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long minutes = Long.getLong("minutes", 0);
        long start = System.nanoTime(), last = start, shot = 0;
        System.out.println("app running: http://127.0.0.1:" + LocalServer.PORT + "/ , screen in screen.png");
        while (minutes <= 0 || System.nanoTime() - start < minutes * 60_000_000_000L) {
            Thread.sleep(50);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            if (now - shot > 5_000_000_000L) {
                shot = now;
                View screen = activity.getWindow().getDecorView();
                Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(b));
                try (FileOutputStream out = new FileOutputStream("screen.png")) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
    }
}
