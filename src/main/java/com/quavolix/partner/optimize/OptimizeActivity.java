/*
 * Lists every preinstalled package except this app as a row, and lets the user disable picked rows
 * through the local adbd or restore disabled ones. A row counts as disabled when it is in
 * disabledPackages, refilled by each detection, or in the set saved in preferences.
 * refreshItemViews and updateButtonLabels redraw from those sets and selectedPackages. onCreate
 * builds bindings and rows first and draws them from saved state, then schedules PackageScanTask
 * and starts a background detection. Confirmations go through showDialogSafely, which hands the
 * work to OptimizeAction or ClickHandler.
 */
package com.quavolix.partner.optimize;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.internal.FlagTask;
import com.quavolix.partner.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.focus.CommonUtils;
import app.focus.FocusHelper;
import app.network.NetUtils;
import app.ui.action.AppEntry;
import app.ui.action.ClickHandler;
import app.ui.action.OptimizeAction;
import app.ui.action.PackageScanTask;
import app.ui.action.StatusBinding;
import app.ui.callbacks.UiUtils;

/**
 * 系统精简：通过本机 adbd 停用用不上的预装应用，停用过的包记在设置里，可以逐个或全部还原。
 */
public class OptimizeActivity extends AppCompatActivity {

    public static int reserved;

    /** Packages this screen disabled, kept across runs. */
    public static Collection<String> getDisabledPackages() {
        // A new empty set is the default when nothing has been saved yet.
        return NetUtils.getPrefs().getStringSet("optimize_disabled", new HashSet<>());
    }

    public static void saveDisabledPackages(Set<String> packages) {
        // A copy of packages is stored and apply() writes it asynchronously, so editing the
        // caller's set afterwards does not change what was saved.
        NetUtils.getPrefs().edit().putStringSet("optimize_disabled", new HashSet<>(packages)).apply();
    }

    /**
     * Packages picked for disabling; onEntryClick toggles them and the disable button shows how
     * many there are.
     */
    public final Set<String> selectedPackages = new HashSet<>();
    /** What adbd reports as disabled, refilled by each detection. */
    public final List<String> disabledPackages = Collections.synchronizedList(new ArrayList<>());
    /**
     * Read by the hint's click handler on the main thread; volatile so a value set from another
     * thread is seen there.
     */
    public volatile boolean adbConnected;
    public TextView hintView;
    public TextView disableSelectedButton;
    public TextView restoreAllButton;
    /**
     * One binding per row, in sorted order; both the label redraw and the disable button walk this
     * list.
     */
    public final ArrayList<StatusBinding> bindings = new ArrayList<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FocusHelper.applyUiScale(this);
        setContentView(R.layout.activity_optimize);
        FocusHelper.setupFocusNavigation(this, true);
        hintView = findViewById(R.id.optimize_hint);
        disableSelectedButton = findViewById(R.id.optimize_disable);
        restoreAllButton = findViewById(R.id.optimize_restore_all);
        // Re-detection uses OptimizeAction mode 1; restore all below uses mode 0 once confirmed.
        findViewById(R.id.optimize_redetect).setOnClickListener(v -> new OptimizeAction(this, 1).onAction());
        // While adbd does not answer, the hint offers the step-by-step guide.
        hintView.setOnClickListener(v -> {
            if (!adbConnected) CommonUtils.showDialogSafely(this, "怎么打开网络 ADB 调试",
                    "1. 打开电视的「设置」\n"
                    + "2. 进「开发者选项」（没有这一项：设置 → 关于 → 连按「版本号」7 次）\n"
                    + "3. 打开「无线调试 / 网络ADB调试」\n"
                    + "4. 回到这里，点「重新检测」", "知道了", false, () -> { });
        });
        restoreAllButton.setOnClickListener(v -> CommonUtils.showDialogSafely(this, "全部还原",
                "把停用过的应用全部重新启用？", "还原", false, new OptimizeAction(this, 0)));
        disableSelectedButton.setOnClickListener(v -> {
            ArrayList<AppEntry> picked = new ArrayList<>();
            // Walking bindings rather than selectedPackages keeps the sorted row order and drops
            // any selected package that has no row.
            for (StatusBinding b : bindings) if (selectedPackages.contains(b.entry.packageName)) picked.add(b.entry);
            // With nothing picked only a toast appears, and no confirmation opens.
            if (picked.isEmpty()) {
                UiUtils.showToast(this, "先点选要停用的应用");
                return;
            }
            CommonUtils.showDialogSafely(this, "停用选中", "停用这 " + picked.size() + " 个应用？随时可以还原。",
                    "停用", true, new ClickHandler(picked, 0, this));
        });

        // One row per preinstalled package, this app excepted.
        PackageManager pm = getPackageManager();
        ArrayList<AppEntry> entries = new ArrayList<>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            // FLAG_SYSTEM is a bit in flags, so the mask test keeps preinstalled apps; this app's
            // own package is left out.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && !info.packageName.equals(getPackageName())) {
                entries.add(new AppEntry(info.packageName, String.valueOf(pm.getApplicationLabel(info))));
            }
        }
        // Case is ignored, so a label "apple" sorts before "Browser" instead of after it.
        Collections.sort(entries, (a, b) -> a.label.compareToIgnoreCase(b.label));
        LinearLayout list = findViewById(R.id.optimize_list);
        for (AppEntry entry : entries) {
            // attachToRoot is false, so the row gets the list's layout params but is added only at
            // the end of the loop body.
            View row = LayoutInflater.from(this).inflate(R.layout.item_optimize_entry, list, false);
            ((TextView) row.findViewById(R.id.optimize_entry_label)).setText(entry.label + "\n" + entry.packageName);
            bindings.add(new StatusBinding(row.findViewById(R.id.optimize_entry_status), entry));
            row.setOnClickListener(v -> onEntryClick(entry));
            list.addView(row);
        }
        // disabledPackages is still empty here, so this first drawing reflects only the saved set
        // and the empty selection.
        refreshItemViews();
        updateButtonLabels();
        // post runs the task on the main thread after the current pass, once all rows are in
        // place.
        disableSelectedButton.post(new PackageScanTask(this, 1));
        refreshStatusAsync(true);
    }

    public final boolean isDisabled(String pkg) {
        // Either source is enough: a package saved as disabled shows so even before adbd answers,
        // and one that adbd reports shows so even if it was never saved.
        return disabledPackages.contains(pkg) || getDisabledPackages().contains(pkg);
    }

    /** A disabled row asks to restore it; any other row toggles its selection. */
    public final void onEntryClick(AppEntry entry) {
        if (isDisabled(entry.packageName)) {
            CommonUtils.showDialogSafely(this, "还原应用", "重新启用「" + entry.label + "」？", "还原", false,
                    new ClickHandler(entry, 1, this));
            return;
        }
        // remove returns false when the package was not selected, and the package is then added,
        // so one call toggles it.
        if (!selectedPackages.remove(entry.packageName)) selectedPackages.add(entry.packageName);
        refreshItemViews();
        updateButtonLabels();
    }

    public final Collection<String> loadDisabledList() {
        return getDisabledPackages();
    }

    public final void saveDisabledList(Set<String> packages) {
        saveDisabledPackages(packages);
    }

    public final void runInBackground(Runnable task) {
        // Each call starts a new thread named "optimize"; calls are neither queued nor limited.
        new Thread(task, "optimize").start();
    }

    /** Probes adbd and reads its disabled list off the main thread; showSuccessToast asks for a toast once adbd answers. */
    public final void refreshStatusAsync(boolean showSuccessToast) {
        runInBackground(new FlagTask(this, showSuccessToast, 1));
    }

    public final void refreshItemViews() {
        for (StatusBinding b : bindings) {
            String pkg = b.entry.packageName;
            // Disabled wins over selected, so a disabled package never shows the selected mark.
            b.label.setText(isDisabled(pkg) ? "已停用，点一下还原" : selectedPackages.contains(pkg) ? "✓ 已选中" : "正常");
        }
    }

    public final void updateButtonLabels() {
        disableSelectedButton.setText("停用选中（" + selectedPackages.size() + "）");
        // Counts only the saved set, not what adbd reported.
        restoreAllButton.setText("全部还原（" + getDisabledPackages().size() + "）");
    }
}
