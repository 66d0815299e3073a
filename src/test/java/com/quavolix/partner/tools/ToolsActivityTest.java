/*
 * Robolectric tests for the tools screen at a landscape 1280x720 dp size. One test clicks each of
 * the five cards and checks its title and the page it starts. The other checks the D-pad focus
 * links between the cards and the tile height after layout.
 */
package com.quavolix.partner.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.quavolix.partner.R;
import com.quavolix.partner.optimize.OptimizeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.ui.callbacks.UiUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class ToolsActivityTest {

    @Test
    public void eachCardOpensItsPage() {
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        // The three arrays are parallel: index i gives a card id, the page it must start and its
        // title.
        int[] cards = {R.id.cardDeviceInfo, R.id.cardApkClean, R.id.cardAppManager, R.id.cardNetDiag, R.id.cardOptimize};
        Class<?>[] pages = {DeviceInfoActivity.class, ApkCleanerActivity.class, AppManagerActivity.class,
                NetDiagActivity.class, OptimizeActivity.class};
        String[] titles = {"设备信息", "垃圾清理", "应用卸载", "网络检测", "系统精简"};
        for (int i = 0; i < cards.length; i++) {
            View card = tools.findViewById(cards[i]);
            assertEquals(titles[i], String.valueOf(((TextView) card.findViewById(R.id.titleView)).getText()));
            card.performClick();
            assertEquals(pages[i].getName(), shadowOf(tools).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void dpadGridAndTileHeights() {
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        // Running the pending main-thread tasks lets the focus links and tile heights set after
        // setup take effect before they are read.
        ShadowLooper.idleMainLooper();
        View deviceInfo = tools.findViewById(R.id.cardDeviceInfo);
        View apkClean = tools.findViewById(R.id.cardApkClean);
        assertEquals(R.id.cardNetDiag, apkClean.getNextFocusRightId());
        assertEquals(R.id.cardDeviceInfo, apkClean.getNextFocusLeftId());
        assertEquals(R.id.cardOptimize, apkClean.getNextFocusDownId());
        assertEquals(R.id.cardDeviceInfo, tools.findViewById(R.id.cardAppManager).getNextFocusUpId());
        // Moving right from the last card of the top row wraps back to the first card.
        assertEquals(R.id.cardDeviceInfo, tools.findViewById(R.id.cardNetDiag).getNextFocusRightId());
        // After layout every tile gets half the free height, held between 110 and 200 dp: a tall
        // screen gives the upper bound.
        int h = deviceInfo.getLayoutParams().height;
        // dpToPx turns 200 dp into pixels for the screen's density, so the comparison is made in
        // pixels.
        assertEquals(UiUtils.dpToPx(tools, 200f), h);
        assertEquals(h, tools.findViewById(R.id.cardOptimize).getLayoutParams().height);
    }
}
