/*
 * Tests the home launcher in a 1280 by 720 landscape configuration. One test checks the header
 * fields and the order of the eight menu tiles, the other checks focus movement through the tile
 * grid. open stubs the data directory's disk stats, shows and focuses the window, then runs the
 * main looper for 500 ms before returning. press dispatches key down and up through ViewRootImpl,
 * so focus search runs as it does in a live window.
 */
package com.quavolix.partner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class HomeActivityTest {

    private HomeActivity open() {
        ShellTestSupport.offline();
        // Registers stats for the data directory so the storage line has numbers to show: 1000
        // total blocks, 400 free and 400 available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 400);
        // visible() and windowFocusChanged(true) give the window focus, which it needs before any
        // tile can report focus.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().windowFocusChanged(true).get();
        // Advances the main looper clock by 500 ms so that delayed posts made during setup also
        // run.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return home;
    }

    /** Sends a key through the window's input stages, as the system does, so focus moves. */
    private static void press(HomeActivity home, int keyCode) {
        ViewRootImpl root = home.getWindow().getDecorView().getViewRootImpl();
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // Idled after both events so the focus change caused by the key is applied before the
        // caller reads findFocus.
        ShadowLooper.idleMainLooper();
    }

    private static String text(HomeActivity home, int id) {
        return String.valueOf(((TextView) home.findViewById(id)).getText());
    }

    @Test
    public void launcherShowsHeaderAndMenuTiles() {
        HomeActivity home = open();
        assertEquals(home.getString(R.string.app_name), text(home, R.id.title));
        assertTrue(text(home, R.id.version).contains("0.1.2"));
        assertEquals("手机端", text(home, R.id.network_type));
        assertFalse(text(home, R.id.device).isEmpty());
        assertFalse(text(home, R.id.wifi).isEmpty());
        assertFalse(text(home, R.id.chip).isEmpty());
        assertTrue(text(home, R.id.memory).contains("存储"));

        RecyclerView menu = home.findViewById(R.id.mainMenu);
        List<String> titles = new ArrayList<>();
        // Only laid-out children are read, so at this screen size all eight tiles must be attached
        // for the list to match.
        for (int i = 0; i < menu.getChildCount(); i++) {
            titles.add(String.valueOf(((TextView) menu.getChildAt(i).findViewById(R.id.app_name)).getText()));
        }
        assertEquals(Arrays.asList("投屏", "传文件", "装应用", "订阅助手", "应用更新", "工具箱", "设置", "关于"), titles);
    }

    @Test
    public void dpadMovesFocusBetweenTiles() {
        HomeActivity home = open();
        RecyclerView menu = home.findViewById(R.id.mainMenu);
        View first = menu.getChildAt(0);
        // Either the first tile itself or a view inside it may hold focus, so both count.
        assertTrue(first.hasFocus() || first.isFocused());
        press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        View focused = home.getWindow().getDecorView().findFocus();
        assertNotSame(first, focused);
        // findContainingItemView maps the focused view, which may be nested inside a tile, to its
        // row. Right therefore moves from tile 0 to tile 1.
        assertEquals(menu.getChildAt(1), menu.findContainingItemView(focused));
        press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        // Down from tile 1 reaches tile 4, one row further in a grid three tiles wide (1 + 3 = 4).
        assertEquals(menu.getChildAt(4), menu.findContainingItemView(home.getWindow().getDecorView().findFocus()));
    }
}
