package com.quavolix.partner.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;
import com.quavolix.partner.optimize.OptimizeActivity;
import com.quavolix.partner.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.ui.callbacks.UiUtils;
import app.update2.UpdateUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class ToolsActivityTest {

    @Test
    public void homeToolboxTileOpensToolbox() {
        // Home's self-update check asks the release hosts: a closed port on this machine.
        UpdateUtils.githubApi = "http://127.0.0.1:9";
        UpdateUtils.githubWeb = "http://127.0.0.1:9";
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        RecyclerView menu = home.findViewById(R.id.mainMenu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View tile = menu.getChildAt(i);
            if ("工具箱".contentEquals(((TextView) tile.findViewById(R.id.app_name)).getText())) tile.performClick();
        }
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ToolsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void eachCardOpensItsPage() {
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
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
        ShadowLooper.idleMainLooper();
        View deviceInfo = tools.findViewById(R.id.cardDeviceInfo);
        View apkClean = tools.findViewById(R.id.cardApkClean);
        assertEquals(R.id.cardNetDiag, apkClean.getNextFocusRightId());
        assertEquals(R.id.cardDeviceInfo, apkClean.getNextFocusLeftId());
        assertEquals(R.id.cardOptimize, apkClean.getNextFocusDownId());
        assertEquals(R.id.cardDeviceInfo, tools.findViewById(R.id.cardAppManager).getNextFocusUpId());
        assertEquals(R.id.cardDeviceInfo, tools.findViewById(R.id.cardNetDiag).getNextFocusRightId());
        // After layout every tile gets half the free height, held between 110 and 200 dp: a tall
        // screen gives the upper bound.
        int h = deviceInfo.getLayoutParams().height;
        assertEquals(UiUtils.dpToPx(tools, 200f), h);
        assertEquals(h, tools.findViewById(R.id.cardOptimize).getLayoutParams().height);
    }
}
