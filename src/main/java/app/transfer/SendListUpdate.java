/*
 * Two-step handling of photos picked for sending. The default mode runs off the main thread,
 * queries each Uri for a display name and size, builds one SendItem per Uri and posts mode 0 with
 * those items and the original Uri list. Mode 0 runs on the main thread, appends the items to
 * pickedItems and the selection adapter and selects the new rows. In mirror mode it then starts
 * sending at once, matching the Uris against items already in the list when no new items arrived.
 */
package app.transfer;

import android.net.Uri;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.callbacks.UiUtils;
import com.quavolix.partner.transfer.SendActivity;

/**
 * 选完照片后的 Runnable。mode 0:把新条目加进列表(镜像模式下接着开始发送)
 * 其他:查询各 Uri 的文件名和大小。
 */
public final class SendListUpdate implements Runnable {
    public final int mode;
    public final SendActivity activity;
    public final java.util.ArrayList items;
    public final java.util.ArrayList uris;

    public SendListUpdate(SendActivity activity, java.util.ArrayList items, java.util.ArrayList uris, int mode) {
        this.mode = mode; this.activity = activity; this.items = items; this.uris = uris;
    }

    @Override
    public void run() {
        java.util.ArrayList uris = this.uris;
        SendActivity activity = this.activity;
        switch (mode) {
            case 0: {
                final java.util.ArrayList<SendItem> items = this.items;
                java.util.ArrayList<SendItem> picked = activity.pickedItems;
                // start is the index where the new items begin; e.g. with 3 items already picked
                // and 2 new, start is 3 and the new ones sit at 3 and 4.
                final int start = picked.size();
                picked.addAll(items);
                // In activity mode 1, previousItems becomes a full copy of the picked list after
                // every addition.
                if (activity.mode == 1) {
                    java.util.ArrayList prev = activity.previousItems;
                    prev.clear();
                    prev.addAll(picked);
                }
                FileAdapter fileAdapter = activity.selectionAdapter;
                java.util.ArrayList adapterItems = fileAdapter.items;
                // The adapter list is changed and notified only when something new arrived.
                if (!items.isEmpty()) {
                    adapterItems.addAll(items);
                    fileAdapter.notifyDataSetChanged();
                }
                fileAdapter.selectFrom(start);
                // The status view is visible only while nothing at all is picked.
                UiUtils.setVisible(activity.statusView, picked.isEmpty());
                activity.updateSummary();
                // Focus moves to the first row only when the list was empty before this batch.
                if (start == 0) {
                    final RecyclerView selectedList = activity.selectedList;
                    selectedList.post(new FocusFirstChild(selectedList, 0));
                }
                if (activity.mirrorMode) {
                    boolean ok = items.size() != 0;
                    // A refused auto-send here does not undo the addition above; the new items
                    // stay picked and only the send is skipped.
                    if (activity.sending) {
                        UiUtils.toast(activity, "上一批还在投，稍等一下再选");
                        return;
                    }
                    if (activity.peer == null) {
                        UiUtils.toast(activity, "先在上面选一台电视，再选照片");
                        // Page 0 is shown so a TV can be chosen before sending.
                        activity.showPage(0);
                        return;
                    }
                    java.util.HashSet mirrorSel = fileAdapter.selected;
                    // No new items: the Uris are matched by string form against items already
                    // picked, so photos picked again are found and sent; e.g. re-picking one photo
                    // already at index 2 selects index 2.
                    if (!ok) {
                        java.util.HashSet wanted = new java.util.HashSet();
                        for (int i = 0; i < uris.size(); i++) {
                            Uri uri = (Uri) uris.get(i);
                            if (uri != null) {
                                wanted.add(uri.toString());
                            }
                        }
                        java.util.ArrayList found = new java.util.ArrayList();
                        for (int i = 0; i < picked.size(); i++) {
                            SendItem item = (SendItem) picked.get(i);
                            if (item != null && item.uri != null && wanted.contains(item.uri.toString())) {
                                found.add(Integer.valueOf(i));
                            }
                        }
                        if (found.isEmpty()) {
                            UiUtils.toast(activity, "没能读出这些照片，请重新选一次");
                            return;
                        }
                        mirrorSel.clear();
                        fileAdapter.notifyDataSetChanged();
                        for (int i = 0; i < found.size(); i++) {
                            int idx = ((Integer) found.get(i)).intValue();
                            // Indices come from pickedItems but are checked against the adapter
                            // list, and the selection set stores them as Integer objects.
                            if (idx >= 0 && idx < adapterItems.size()) {
                                mirrorSel.add(found.get(i));
                                fileAdapter.notifyDataSetChanged();
                            }
                        }
                        activity.startSend();
                        return;
                    }
                    // With new items the old selection is cleared and only the rows from start on
                    // are selected before the send starts.
                    mirrorSel.clear();
                    fileAdapter.notifyDataSetChanged();
                    fileAdapter.selectFrom(start);
                    activity.startSend();
                }
                break;
            }
            default: {
                // In this mode the items field holds the picked Uris; uris is carried through
                // unchanged so mode 0 can match against it.
                java.util.ArrayList<Uri> pickedUris = this.items;
                final java.util.ArrayList<SendItem> items = new java.util.ArrayList<SendItem>();
                for (int i = 0; i < pickedUris.size(); i++) {
                    Uri uri = (Uri) pickedUris.get(i);
                    android.database.Cursor cursor = null;
                    String name = null;
                    long size = 0;
                    if (uri != null) {
                        try {
                            // _display_name and _size are the standard openable columns; either
                            // may be missing, which leaves name null and size 0.
                            cursor = activity.getContentResolver().query(uri, null, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                int nameIndex = cursor.getColumnIndex("_display_name");
                                int sizeIndex = cursor.getColumnIndex("_size");
                                if (nameIndex >= 0) name = cursor.getString(nameIndex);
                                if (sizeIndex >= 0) size = cursor.getLong(sizeIndex);
                            }
                        } catch (Throwable t) {
                            // A failed query still yields an item with the fallback name and size
                            // 0, so every Uri, null ones included, becomes exactly one SendItem.
                            Log.w("MediaSource", "query uri info failed: " + uri, t);
                        } finally {
                            // The cursor is closed on every path, including when the query threw.
                            FileStore.closeSilently(cursor);
                        }
                    }
                    SendItem item = new SendItem();
                    item.uri = uri;
                    item.name = name == null || name.isEmpty() ? "照片或视频" : name;
                    item.size = size;
                    item.kind = "来自相册";
                    items.add(item);
                }
                UiUtils.runOnMain(new SendListUpdate(activity, items, uris, 0));
            }
        }
    }
}
