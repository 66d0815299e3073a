/*
 * Builds a tools menu of five cards, each given an icon, a title, a description and a click
 * listener that carries the class to open. setupCard fills one card, and onCreate calls it for
 * every card after the layout is inflated. Unless DeviceUtils.isBravia() returns true, onCreate
 * then stacks the card row vertically. Remote-control focus is wired from focusIdGrid, focus
 * starts on cardDeviceInfo, and a task is posted to the scroll view.
 */
package com.quavolix.partner.tools;

import app.focus.FocusHelper;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavolix.partner.R;
import com.google.android.material.snackbar.EntryClickListener;
import com.quavolix.partner.optimize.OptimizeActivity;

import app.ui.callbacks.UiUtils;

import device.DeviceUtils;

public class ToolsActivity extends AppCompatActivity {
    // 遥控器焦点表：上下在两行之间切换，左右在同一行内循环
    public static final int[][] focusIdGrid = {
        {R.id.cardDeviceInfo, R.id.cardApkClean, R.id.cardNetDiag},
        {R.id.cardAppManager, R.id.cardOptimize, R.id.cardOptimize}
    };

    /**
     * Needs setContentView to have run first, since the card is looked up among the activity's
     * views; the card layout must contain iconView, titleView and descView.
     */
    public final void setupCard(int cardId, int iconRes, String title, String desc, Class<?> cls) {
        View card = findViewById(cardId);
        ImageView icon = card.findViewById(R.id.iconView);
        icon.setImageResource(iconRes);
        
        // The icon is a square of 44 dp when isBravia() is true and 36 dp otherwise, converted to
        // pixels for this screen.
        int iconSize = UiUtils.dpToPx(this, DeviceUtils.isBravia() ? 44.0F : 36.0F);
        ViewGroup.LayoutParams lp = icon.getLayoutParams();
        lp.width = iconSize;
        lp.height = iconSize;
        // setLayoutParams requests a new layout, which is what applies the changed width and
        // height.
        icon.setLayoutParams(lp);

        ((TextView)card.findViewById(R.id.titleView)).setText(title);
        ((TextView)card.findViewById(R.id.descView)).setText(desc);
        card.setOnClickListener(new EntryClickListener(5, this, cls));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FocusHelper.applyUiScale(this);
        setContentView(R.layout.activity_tools);
        FocusHelper.setupFocusNavigation(this, false);
        boolean isBravia = DeviceUtils.isBravia();

        setupCard(R.id.cardDeviceInfo, R.drawable.ic_deviceinfo, "设备信息", "型号、内存与投屏", DeviceInfoActivity.class);
        setupCard(R.id.cardApkClean, R.drawable.ic_uninstall, "垃圾清理", "闲置安装包、空文件夹", ApkCleanerActivity.class);
        setupCard(R.id.cardAppManager, R.drawable.ic_apkmanager, "应用卸载", "卸掉不用的应用腾空间", AppManagerActivity.class);
        setupCard(R.id.cardNetDiag, R.drawable.ic_netdiag, "网络检测", "连接、解析与延迟", NetDiagActivity.class);
        setupCard(R.id.cardOptimize, R.drawable.ic_optimize, "系统精简", "停用用不上的预装应用", OptimizeActivity.class);
        // On other devices the cards in toolsRow are stacked: each child spans the full width with
        // no weight, and each child after the first gets an 8 dp top margin, so with three
        // children gaps appear above the second and third.
        if (!isBravia) {
            View row = findViewById(R.id.toolsRow);
            if (row instanceof LinearLayout) {
                LinearLayout lyt = (LinearLayout) row;
                
                lyt.setOrientation(LinearLayout.VERTICAL);
                
                for (int i = 0; i < lyt.getChildCount(); i++) {
                    View child = lyt.getChildAt(i);
                    ViewGroup.LayoutParams lp = child.getLayoutParams();
                    if (lp instanceof LinearLayout.LayoutParams) {
                        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                        llp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        llp.weight = 0f;
                        if (i > 0) {
                            llp.topMargin = UiUtils.dpToPx(this, 8);
                        }
                        child.setLayoutParams(llp);
                    }
                }
            }
        }

        // Up and down both go to the other row, because there are only two rows. Left and right
        // wrap within the row. For cardApkClean (row 0, col 1): up/down → cardOptimize, left →
        // cardDeviceInfo, right → cardNetDiag. Row 1 repeats cardOptimize, so its last slot's
        // neighbours win: up → cardNetDiag, right wraps to cardAppManager.
        for (int r = 0; r < 2; r++) {
            int[] row = focusIdGrid[r];
            for (int c = 0; c < row.length; c++) {
                View v = findViewById(row[c]);
                // A card missing from the layout gets no neighbours and is skipped.
                if (v == null) continue;
                // With two rows, (r + 1) % 2 maps row 0 to 1 and row 1 to 0, and the same column c
                // is used in that row.
                int nextR = (r + 1) % 2;
                int[] nextRowArr = focusIdGrid[nextR];
                v.setNextFocusUpId(nextRowArr[c]);
                v.setNextFocusDownId(nextRowArr[c]);
                // Adding row.length before the modulo keeps the index non-negative: at c = 0 with
                // three columns, (0 - 1 + 3) % 3 = 2, so left from the first card goes to the
                // last.
                v.setNextFocusLeftId(row[(c - 1 + row.length) % row.length]);
                v.setNextFocusRightId(row[(c + 1) % row.length]);
            }
        }
        findViewById(R.id.cardDeviceInfo).requestFocus();
        View scrollView = findViewById(R.id.scrollView);
        // post queues the task on the UI thread, so it runs only after onCreate has returned.
        scrollView.post(new androidx.constraintlayout.motion.widget.PayloadTask(16, this, scrollView));
    }
}
