/*
 * Displays UpdateItem rows in a RecyclerView, filling each row from its item and attaching
 * ItemClickListener to the row and to its button. The list and activity are held by reference, so
 * callers change items in place and then notify the adapter. A "progress" payload refreshes only
 * the bar and text of a busy row, while any other bind runs the full bindItem path. Across the
 * code, state 1 is busy, 2 installable and 3 failed.
 */
package app.update2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;
import com.quavolix.partner.update.UpdateActivity;

import app.network.FormatUtils;
import app.ui.callbacks.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class UpdateListAdapter extends RecyclerView.Adapter {

    public final ArrayList<UpdateItem> items;
    public final UpdateActivity activity;

    /**
     * Parses publishTime in year-month-day hour:minute form, which is 16 characters, the minimum
     * length that bindItem checks before parsing.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

    public UpdateListAdapter(ArrayList<UpdateItem> items, UpdateActivity activity) {
        this.items = items;
        this.activity = activity;
    }

    public void bindItem(ItemViewHolder holder, int position) {
        UpdateItem item = items.get(position);

        Context context = holder.itemView.getContext();
        // Busy rows get a dimmed button and a visible progress area.
        boolean isBusy = item.state == 1;
        holder.title.setText(item.title);
        String installed = item.installedVersion;
        if (installed == null || installed.length() == 0) {
            installed = "未安装";
        }
        holder.installedVersion.setText(installed);
        String latestVer = item.latestVersion;
        holder.latestVersion.setText(latestVer != null ? latestVer : "");
        String rel = "";
        StringBuilder sb = new StringBuilder(FormatUtils.formatSize(item.size));
        String publish = item.publishTime;
        // Turns the publish time into a relative age in the largest unit still under its limit: 60
        // minutes, 24 hours, 30 days or 12 months, else years. For example, 90 minutes gives 1
        // hour, 45 days gives 1 month, and 400 days gives 13 months, which shows as 1 year.
        if (publish != null && publish.length() >= 16) {
            try {
                Date d = dateFormat.parse(publish);
                if (d != null) {
                    long diff = System.currentTimeMillis() - d.getTime();
                    // A future time counts as zero, and anything under a minute still shows as 1
                    // minute.
                    if (diff < 0) diff = 0;
                    long min = diff / 60000L;
                    if (min < 60L) {
                        rel = Math.max(min, 1L) + " 分钟前";
                    } else {
                        long hr = min / 60L;
                        if (hr < 24L) {
                            rel = hr + " 小时前";
                        } else {
                            long day = hr / 24L;
                            if (day < 30L) {
                                rel = day + " 天前";
                            } else {
                                long mon = day / 30L;
                                if (mon < 12L) {
                                    rel = mon + " 个月前";
                                } else {
                                    rel = (mon / 12L) + " 年前";
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
        if (rel.length() > 0) {
            sb.append(" · ").append(rel);
        }
        // A null package name also marks the item as not installed in the info line.
        if (item.packageName == null) {
            sb.append(" · 未安装");
        }
        holder.info.setText(sb.toString());
        // An error with a message later replaces this summary with the error text.
        String notes = summarize(item);
        TextView notesView = holder.notes;
        notesView.setText(notes);
        UiUtils.setVisible(notesView, notesView.getText().length() > 0);
        Drawable icon = null;
        String pkg = item.packageName;
        // The icon comes from the installed package; an empty package or any lookup failure leaves
        // the icon hidden.
        if (pkg != null && pkg.length() > 0) {
            try {
                icon = context.getPackageManager().getApplicationIcon(pkg);
            } catch (Exception ignored) {
                icon = null;
            }
        }
        ImageView iconView = holder.icon;
        if (icon == null) {
            iconView.setImageDrawable(null);
            // Rows without an icon take no space.
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setImageDrawable(icon);
            iconView.setVisibility(View.VISIBLE);
        }
        int state = item.state;
        // The button reads install for state 2, retry for state 3 and update otherwise.
        String actionText = state == 2 ? "安装" : (state == 3 ? "重试" : "更新");
        TextView action = holder.actionButton;
        action.setText(actionText);
        action.setAlpha(isBusy ? 0.5F : 1.0F);
        // New listeners are made on every bind so they capture the item now at this position.
        holder.itemView.setOnClickListener(new ItemClickListener(this, item, 0));
        action.setOnClickListener(new ItemClickListener(this, item, 1));
        boolean isError = item.state == 3;
        UiUtils.setVisible(holder.progressContainer, isBusy);
        TextView progressText = holder.progressText;
        // Before any speed text arrives, the row shows a connecting placeholder after the
        // percentage.
        if (isBusy) {
            holder.progressBar.setProgress(item.progress);
            String speed = item.speedText.length() > 0 ? item.speedText : "正在连接…";
            progressText.setText(item.progress + "% · " + speed);
        } else if (isError) {
            progressText.setText("");
        }
        // A failed item with a message shows that message in the warning colour and returns early.
        // A failed item without one falls through to the normal summary.
        if (isError) {
            String err = item.errorMessage;
            if (err != null && err.length() > 0) {
                notesView.setText("没更新成功：" + item.errorMessage);
                notesView.setTextColor(com.google.android.material.internal.Api23Impl.warningColor(context));
                UiUtils.setVisible(notesView, true);
                return;
            }
        }
        // The colour is reset on every bind because a recycled holder may still carry the warning
        // colour from an error row.
        String summary = summarize(item);
        notesView.setText(summary);
        notesView.setTextColor(com.google.android.material.internal.Api23Impl.secondaryColor(context));
        boolean notesVisible = notesView.getText().length() > 0;
        UiUtils.setVisible(notesView, notesVisible);
    }

    /**
     * Reduces release notes to one line: line breaks become spaces, and leading heading, quote,
     * list and space markers are dropped. Bold and code marks are then removed, and text over 60
     * characters is cut to 60 plus an ellipsis. For example, "## **Fixes**" reads "Fixes".
     */
    public static String summarize(UpdateItem item) {
        String raw = item.releaseNotes;
        if (raw == null) {
            return "";
        }
        String collapsed = raw.replace("\r", " ").replace("\n", " ").trim();
        if (collapsed.length() == 0) {
            return "";
        }
        // strip leading markdown markers, bold and code marks
        String trimmed = collapsed.replaceAll("^[#>\\-*\\s]+", "");
        String plain = trimmed.replace("**", "").replace("`", "");
        return plain.length() > 60 ? plain.substring(0, 60) + "…" : plain;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        // Full bind, used when no payloads are given.
        bindItem((ItemViewHolder) h, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_update, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        ItemViewHolder r = (ItemViewHolder) holder;
        // A progress payload updates only the bar and text of a busy row. If the row is no longer
        // busy, nothing changes, so a state change shows only after a bind without that payload.
        if (payloads.contains("progress")) {
            UpdateItem item = items.get(position);
            int state = item.state;
            if (state == 1) {
                r.progressBar.setProgress(item.progress);
                String speed = item.speedText.length() > 0 ? item.speedText : "正在连接…";
                r.progressText.setText(item.progress + "% · " + speed);
                return;
            }
            return;
        }
        bindItem(r, position);
    }
}
