/*
 * Serves as a base for screen tests. Before each test it seeds three products on two sites, opens
 * MainActivity through Robolectric, and waits until a seeded name is shown. The helpers find
 * labels by text, tap their parents and pick entries in the 我的 dialog.
 */
package com.lansano.stockmonitor;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** The main screen, opened as the launcher opens it, over two sites' stored products. */
public abstract class ScreenTest extends AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected DashboardHome dashboard;
    protected View screen;

    @Before
    public void openScreen() throws Exception {
        seed("sakuragou", product("1", "琥珀叶 30g", true, 12), product("2", "骆驼 Menthol 30g", false, 0));
        seed("ribenbaicao", product("3", "老霍本 黄标 40g", true, 8));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        screen = activity.getWindow().getDecorView();
        dashboard = (DashboardHome) field(activity, "dashboard");
        // Tests start only once the first seeded product's label is shown.
        waitFor(() -> shown("琥珀叶 30g"));
    }

    boolean shown(String s) {
        TextView t = text(screen, s);
        // isShown also needs every ancestor to be visible, so a label on a hidden page does not
        // count.
        return t != null && t.isShown();
    }

    void tap(String s) {
        ((View) text(screen, s).getParent()).performClick();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens 我的 and picks the entry. */
    void settings(String entry) {
        tap("我的");
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++) {
            // Items are CharSequences, so they are compared by content; if no entry matches, the
            // method ends in an AssertionError.
            if (entry.contentEquals(items[i])) { shadowOf(dialog()).clickOnItem(i); return; }
        }
        throw new AssertionError("no entry " + entry);
    }
}
