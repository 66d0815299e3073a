/*
 * Drives a three-page flipper (device list, selection, sending progress) for sending local apps or
 * gallery photos and videos to a peer device. A peer comes either from the launching intent or
 * from the discovery thread that onResume starts when there is none. Picking a peer leads to
 * showPeerTitle and startPickerFlow: mode 0 loads local apps on a thread, and other modes open the
 * system picker or list media after a permission check. Picker results are deduplicated against
 * pickedItems before a list-update thread runs, and startSend turns the checked rows into files
 * for SendPrepTask. setMode saves and restores the mode 1 picks and their checks across switches.
 */
package com.quavolix.partner.transfer;

import app.text.StringUtils;

import app.focus.FocusHelper;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.motion.widget.PayloadTask;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

import app.album.MediaPrep;
import app.album.PacketHeader;

import app.network.FormatUtils;
import app.network.NetUtils;

import app.ui.callbacks.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.transfer.DeviceCardAdapter;
import app.transfer.DiscoveryTask;
import app.transfer.FileAdapter;
import app.transfer.FileStore;
import app.transfer.FocusFirstChild;
import app.transfer.PeerRegistry;
import app.transfer.SendActivityListener;
import app.transfer.SendClickListener;
import app.transfer.SendEntry;
import app.transfer.SendListUpdate;
import app.transfer.SendPrepTask;
import app.transfer.SendTask;
import app.transfer.TransferClient;
import app.transfer.TransferJob;
import app.transfer.TransferTaskAdapter;
import app.transfer.Device;
import app.transfer.SendItem;

/**
 * The sending side: find a peer, pick files or photos and videos, and send them to it.
 */
public class SendActivity
  extends AppCompatActivity {
  public static final int DEFAULT_MODE = 0;

  /**
   * These are child indices passed to ViewFlipper.setDisplayedChild, so they must match the order
   * of the flipper's children in activity_send.
   */
  private static final int PAGE_DEVICES = 0;
  private static final int PAGE_SELECT = 1;

  private static final int PAGE_SENDING = 2;

  public static Intent createPickerIntent() {
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("image/*");
    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    intent.addCategory(Intent.CATEGORY_OPENABLE);

    return intent;
  }

  public final DeviceCardAdapter deviceAdapter = new DeviceCardAdapter();
  public final FileAdapter selectionAdapter = new FileAdapter();
  public final TransferTaskAdapter sendProgressAdapter = new TransferTaskAdapter();
  /**
   * Picks for the mode in use. setMode clears this list on every switch and refills it from
   * previousItems only when mode 1 comes back.
   */
  public final ArrayList<SendItem> pickedItems = new ArrayList<SendItem>();
  public final ArrayList<SendItem> previousItems = new ArrayList<SendItem>();
  /** The checked positions of previousItems, saved with them when mode 1 is left. */
  public final HashSet<Integer> previousSelected = new HashSet<Integer>();
  public final ArrayList<SendEntry> fileEntries = new ArrayList<SendEntry>();
  /**
   * Files registered by renameWithExtension. deleteTempFiles removes them and empties the list.
   */
  public final ArrayList<File> tempFiles = new ArrayList<File>();
  public final TransferClient progressHandler = new TransferClient(this);
  public RecyclerView deviceList, selectedList;
  public TextView titleView;
  public TextView primaryText, secondaryText, emptyHint;
  public TextView statusView, selectionSummary;
  public Button refreshButton;
  public View emptyView;
  public EditText addressInput;
  public Button connectButton;
  public Button castButton;
  public Button cancelButton, backToSelectButton, pickButton, pushApkButton, coldInstallButton;
  public ViewFlipper flipper;
  /**
   * Mode 0 lists local apps and shows the APK buttons, and every other mode uses the gallery
   * picker. The mirror entry forces mode 1 in onCreate.
   */
  public int mode = 0;
  public boolean mirrorMode;
  public Device peer;
  public boolean appSourceLoaded;
  public boolean pickerLaunched;
  public boolean sending;
  public TransferJob sendJob;
  /**
   * Volatile so that writes from one thread, such as handleBack raising cancelled on the UI
   * thread, are seen by other threads without locking.
   */
  public volatile PacketHeader connection;
  public volatile boolean cancelled;

  /**
   * The status text is visible only while nothing is picked. With picks, focus is posted to the
   * first row so it lands after the list lays out.
   */
  public final void showStatus(String text) {
    this.statusView.setText(text);
    UiUtils.setVisible(this.statusView, this.pickedItems.isEmpty());
    updateSummary();
    if (!this.pickedItems.isEmpty())
      this.selectedList.post(new FocusFirstChild(this.selectedList, 0));
  }

  /**
   * Each deletion is guarded on its own, so a failure is logged and the remaining files are still
   * tried. The list is cleared afterwards either way, so a file that failed to delete is not
   * retried.
   */
  public final void deleteTempFiles() {
    if (this.tempFiles.isEmpty())
      return;
    Iterator iterator = this.tempFiles.iterator();

    while (iterator.hasNext()) {
      File f = (File) iterator.next();
      try {
        if (f != null && f.exists()) f.delete();
      } catch (Throwable t) {
        Log.w("Send", "delete temp " + f, t);
      }
    }

    this.tempFiles.clear();
  }

  /**
   * Needs a non-null peer. The title falls back to the peer's IP when it has no name, and entering
   * the selection page starts the picker flow for the current mode right away.
   */
  public final void showPeerTitle() {
    String peerName = peer.name != null ? peer.name : peer.ip;
    primaryText.setText(StringUtils.concat(mirrorMode ? "投到 " : "发送到 ", peerName));
    showPage(PAGE_SELECT);
    startPickerFlow();
  }

  /**
   * Renames src to original's base name with extension ext in src's folder, e.g. original
   * "clip.mov" with ext "mp4" gives "clip.mp4". A name whose only dot is at index 0, like
   * ".hidden", keeps its whole name, giving ".hidden.mp4". If the target exists or the rename
   * fails, src keeps its name. Either way the returned file is added to tempFiles. A null src
   * returns original without registering anything.
   */
  public final File renameWithExtension(File src, File original, String ext) {
    if (src == null)
      return original;

    try {
      File parent = src.getParentFile();
      if (parent != null) {
        String name = original.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        File target = new File(parent, base + "." + ext);
        if (!target.exists() && src.renameTo(target)) src = target;
      }
    } catch (Throwable t) {
      Log.w("Send", "rename prepped", t);
    }

    this.tempFiles.add(src);
    return src;
  }

  /**
   * The APK buttons show only in mode 0. Mode 0 starts the app-loading thread unless
   * appSourceLoaded is set. Other modes run the picker branch only while pickerLaunched is false,
   * and setting it here makes later calls skip it.
   */
  public final void startPickerFlow() {
    boolean files = mode == 0;
    UiUtils.setVisible(pushApkButton, files);
    UiUtils.setVisible(coldInstallButton, files);
    if (mode == 0) {
      UiUtils.setVisible(pickButton, false);
      if (!appSourceLoaded) {
        statusView.setText("正在加载本机应用…");
        UiUtils.setVisible(statusView, true);
        SendActivityListener mgr = new SendActivityListener(this);
        new Thread(new PayloadTask(17, this, mgr), "app-src").start();
      }
    } else if (!pickerLaunched) {
      pickerLaunched = true;
      pickButton.setText(mirrorMode ? "打开相册，选好就直接投电视" : "打开相册，挑要发的照片和视频");
      // If resolving throws, resolvable stays false and the flow lists media directly through
      // loadMedia.
      boolean resolvable = false;
      try {
        resolvable = createPickerIntent().resolveActivity(getPackageManager()) != null;
      } catch (Throwable t) {
        Log.w("Send", "resolve picker", t);
      }

      if (resolvable) {
        UiUtils.setVisible(pickButton, true);
        // This also drops the mode 1 picks that setMode may just have restored into pickedItems.
        pickedItems.clear();//清空已选项
        previousItems.clear();
        selectionAdapter.setItems(pickedItems);
        statusView.setText(mirrorMode ? "点上面那个按钮，从相册里挑要投的照片和视频" : "点上面那个按钮，从相册里挑要发的照片和视频");
        UiUtils.setVisible(statusView, true);
        updateSummary();
        pickButton.requestFocus();
      } else {
        UiUtils.setVisible(pickButton, false);
        loadMedia();
      }
    }

  }

  /**
   * Permissions requested depend on API level: 33 and up asks for READ_MEDIA_IMAGES and
   * READ_MEDIA_VIDEO, and 23 to 32 asks for READ_EXTERNAL_STORAGE. Below 23, no list is passed on
   * here. A grant comes back through onRequestPermissionsResult with code 4701.
   */
  public final void loadMedia() {
    // Without permission the media thread is not started. Listing resumes only when
    // onRequestPermissionsResult sees the grant and calls back here.
    if (!FileStore.hasStoragePermission(this)) {
      statusView.setText(mirrorMode ? "要看照片视频，得先允许读取相册" : "需要读取媒体权限才能列出图片视频");
      UiUtils.setVisible(statusView, true);
      if (Build.VERSION.SDK_INT >= 23) {
        if (Build.VERSION.SDK_INT >= 33)
          com.google.android.material.internal.Api23Impl.requestReadPermissions(this, new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"});
        else
          com.google.android.material.internal.Api23Impl.requestReadPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"});
      }
    } else {
      statusView.setText("正在加载图片与视频…");
      UiUtils.setVisible(statusView, true);
      SendActivityListener mgr = new SendActivityListener(this);
      new Thread(new PayloadTask(23, this, mgr), "media-src").start();
    }
  }

  /**
   * Back on the sending page only raises cancel flags on this activity, MediaPrep and sendJob.
   * The workers must notice them. The selection page returns to the device list only when the peer
   * did not come from the intent; otherwise the activity finishes.
   */
  public final void handleBack() {
    int page = flipper.getDisplayedChild();
    if (page == PAGE_SENDING) {
      if (sending) {
        cancelled = true;
        try {
          MediaPrep.cancelled = true;
        } catch (Throwable t) {
          Log.w("Send", "cancel prep", t);
        }

        if (sendJob != null) {
          sendJob.cancelled.set(true);
          ((AtomicBoolean) sendJob.client.cancelFlag).set(true);
        }
      }

      // The page switches at once, without waiting for workers to stop, and does so even when
      // nothing was sending.
      showPage(PAGE_SELECT);
    } else if (page == PAGE_SELECT
      && PeerRegistry.peerFromIntent(this.getIntent()) == null) {
      showPage(PAGE_DEVICES);
    } else {
      finish();
    }
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode,
                                     Intent data) {
    super.onActivityResult(requestCode, resultCode, data);//父类的实现也要调用一次，否则框架的底层逻辑会断掉。
    if (requestCode == 4703) {//从相册选照片后返回时的requestCode
      if (resultCode == RESULT_OK && data != null) {//从相册选了东西且没中间取消
        ArrayList<Uri> uris = new ArrayList<Uri>();
        try {
          ClipData clip = data.getClipData();//取出这次选择的ClipData，ClipData包含多张照片，数据格式固定，多个 Item 集合 + 权限标签
          int idx;
          if (clip != null)
            for (idx = 0; idx < clip.getItemCount(); ++idx) {
              ClipData.Item item = clip.getItemAt(idx);//返回多张，逐个取，每个取uri，有值就存进uris
              Uri uri = item != null ? item.getUri() : null;
              if (uri != null) uris.add(uri);
            }

          // A single pick may come back only in getData with no ClipData, so that URI is used only
          // when the clip gave none.
          if (uris.isEmpty() && data.getData() != null) uris.add(data.getData());
        } catch (Throwable t) {
          Log.w("Send", "read picker result", t);
        }

        if (uris.isEmpty())
          UiUtils.toast(this, "没有选中照片或视频");
        else {
          // seen starts with the URIs already picked, and seen.add also rejects repeats within
          // this result. For example, picked [A] with result [A, B, B] gives fresh [B].
          ArrayList<Uri> fresh = new ArrayList<Uri>();
          HashSet<String> seen = new HashSet<String>();
          Iterator iterator = pickedItems.iterator();

          while (iterator.hasNext()) {
            SendItem it = (SendItem) iterator.next();
            if (it != null && it.uri != null)
              seen.add(it.uri.toString());
          }
          iterator = uris.iterator();

          while (iterator.hasNext()) {
            Uri uri = (Uri) iterator.next();
            if (uri != null) {
              if (seen.add(uri.toString()))
                fresh.add(uri);

              // Read permission is requested even for repeated URIs, and a refusal is logged while
              // the URI is still used.
              try {
                this.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);//拿到这张照片的“通行权限”，意味着就算系统提早分配的临时权限过期丢失了，APP 凭借系统生成的这张证书，依然可以永久读取它。
              } catch (Throwable t) {
                Log.w("Send", "persist uri denied: " + uri, t);
              }
            }
          }
          if (fresh.isEmpty()) {
            UiUtils.toast(this, "这些照片已经选过了");
          } else {
            (new Thread(new SendListUpdate(this, fresh, uris, 1), "etv-pick-info")).start();
          }
        }
      }
    }
  }

  @Override
  public final void onBackPressed() {
    handleBack();
  }

  /**
   * Each SendClickListener code picks the action for its button. The mirror setup runs before the
   * peer lookup, so showPeerTitle already uses the mirror title and mode 1. With a peer from the
   * intent the device page is skipped, and onResume then starts no discovery.
   */
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FocusHelper.applyUiScale(this);
    this.setContentView(R.layout.activity_send);

    FocusHelper.setupFocusNavigation(this, true);
    flipper = this.findViewById(R.id.send_flipper);
    titleView = this.findViewById(R.id.send_title);
    primaryText = this.findViewById(R.id.send_primary);
    secondaryText = this.findViewById(R.id.send_secondary);
    emptyHint = this.findViewById(R.id.send_empty_hint);
    statusView = this.findViewById(R.id.send_status);
    selectionSummary = this.findViewById(R.id.send_summary);
    deviceList = this.findViewById(R.id.send_device_list);
    selectedList = this.findViewById(R.id.send_selection_list);
    refreshButton = this.findViewById(R.id.send_refresh);
    emptyView = this.findViewById(R.id.send_empty_view);
    addressInput = this.findViewById(R.id.send_address_input);
    connectButton = this.findViewById(R.id.send_connect);
    castButton = this.findViewById(R.id.send_go);
    cancelButton = this.findViewById(R.id.send_cancel);
    backToSelectButton = this.findViewById(R.id.send_back_to_select);
    pickButton = this.findViewById(R.id.send_pick);
    pushApkButton = this.findViewById(R.id.send_push_apk);
    coldInstallButton = this.findViewById(R.id.send_cold_install);
    deviceList.setLayoutManager(new LinearLayoutManager(this));
    deviceList.setAdapter(this.deviceAdapter);
    this.deviceAdapter.listener = new SendActivityListener(this);
    selectedList.setLayoutManager(new LinearLayoutManager(this));
    selectedList.setAdapter(this.selectionAdapter);
    this.selectionAdapter.listener = new SendActivityListener(this);
    RecyclerView preview = this.findViewById(R.id.send_progress_list);
    preview.setLayoutManager(new LinearLayoutManager(this));
    preview.setAdapter(this.sendProgressAdapter);
    this.findViewById(R.id.send_back).setOnClickListener(new SendClickListener(this, 9));
    refreshButton.setOnClickListener(new SendClickListener(this, 10));
    connectButton.setOnClickListener(new SendClickListener(this, 0));
    this.findViewById(R.id.send_tab_apps).setOnClickListener(new SendClickListener(this, 1));
    this.findViewById(R.id.send_tab_media).setOnClickListener(new SendClickListener(this, 2));
    castButton.setOnClickListener(new SendClickListener(this, 3));
    cancelButton.setOnClickListener(new SendClickListener(this, 4));
    backToSelectButton.setOnClickListener(new SendClickListener(this, 5));
    pickButton.setOnClickListener(new SendClickListener(this, 6));
    pushApkButton.setOnClickListener(new SendClickListener(this, 7));
    coldInstallButton.setOnClickListener(new SendClickListener(this, 8));
    Intent intent = this.getIntent();
    mirrorMode = "mirror".equals(intent.getStringExtra("entry"));
    if (mirrorMode) {
      this.mode = 1;
      titleView.setText("投屏");
      castButton.setText("投到电视");
      emptyHint.setText("没找到电视。请确认电视已开机、装了这个应用，并且连着同一个 Wi-Fi");
    }

    peer = PeerRegistry.peerFromIntent(this.getIntent());
    if (peer != null) {
      showPeerTitle();
      if (peer != null) {
        // Queries the peer in the background.
        new Thread(new androidx.profileinstaller.ScreenTask(this, peer.ip, peer.port, 3),
          "peer-caps").start();
      }
    }

  }

  /**
   * Stops the heartbeat and clears the pending task while the activity is hidden. onResume
   * restarts both.
   */
  @Override
  public final void onPause() {
    PeerRegistry.heartbeatStarted.set(false);
    Thread hb = PeerRegistry.heartbeatThread;
    if (hb != null) {
      try {
        hb.interrupt();
      } catch (Throwable ignored) {}
    }
    PeerRegistry.pendingTask = null;
    super.onPause();
  }

  @Override
  public final void onRequestPermissionsResult(int code, String[] perms,
                                               int[] results) {
    super.onRequestPermissionsResult(code, perms, results);
    // 4701 is the request code of the permission request made in loadMedia.
    if (code == 4701) {
      if (FileStore.hasStoragePermission(this))
        loadMedia();
      else
        UiUtils.toast(this, "没有读取媒体的权限，无法列出图片视频");
    }

  }

  @Override
  public final void onResume() {
    super.onResume();
    PeerRegistry.startHeartbeat();
    PeerRegistry.pendingTask = new SendTask(this, 0);
    if (peer == null)
      this.startDiscovery();
  }

  public final void updateSummary() {
    // Shows the count of checked rows and their total bytes from the selection adapter.
    selectionSummary.setText("已选 " + this.selectionAdapter.selected.size() + " 项 · " + FormatUtils.formatBytes(this.selectionAdapter.selectedBytes()));
  }

  /**
   * Writes the same text to both views. Each one is null-checked on its own.
   */
  public final void setPrimaryText(String s) {
    if (secondaryText != null) secondaryText.setText(s);
    if (primaryText != null) primaryText.setText(s);
  }

  /**
   * The device page posts focus to its first row after layout. The selection page focuses the
   * media tab in mirror mode and the apps tab otherwise, and the sending page focuses the
   * back-to-select button.
   */
  public final void showPage(int page) {
    flipper.setDisplayedChild(page);
    if (page == PAGE_DEVICES)
      deviceList.post(new FocusFirstChild(deviceList, 0));
    else if (page == PAGE_SELECT)
      this.findViewById(mirrorMode ? R.id.send_tab_media : R.id.send_tab_apps).requestFocus();
    else
      backToSelectButton.requestFocus();

  }

  /**
   * Shows the device page with a scanning message before the discovery thread starts.
   */
  public final void startDiscovery() {
    showPage(PAGE_DEVICES);
    primaryText.setText(mirrorMode ? "正在找电视，最多等 3 秒…" : "正在扫描设备，最多等 3 秒…");
    SendActivityListener listener = new SendActivityListener(this);
    new Thread(new DiscoveryTask(listener, 0), "peer-find").start();
  }

  /**
   * Progress rows are built from each file's name and length before preparation, so the sending
   * page lists every file at once. File.length gives 0 for a missing file.
   */
  public final void prepareFiles(ArrayList<File> files) {
    this.fileEntries.clear();
    Iterator it = files.iterator();

    while (it.hasNext()) {
      File file = (File) it.next();
      SendEntry sendEntry = new SendEntry();
      sendEntry.name = file.getName();
      sendEntry.size = file.length();
      this.fileEntries.add(sendEntry);
    }

    this.sendProgressAdapter.items.clear();
    if (this.fileEntries != null)
      this.sendProgressAdapter.items.addAll(this.fileEntries);
    this.sendProgressAdapter.notifyDataSetChanged();
    this.setPrimaryText("正在准备…");
    new Thread(new SendPrepTask(this, files, 0), "etv-prep").start();
  }

  /**
   * Ignored while sending or without a peer. Checked positions are collected in adapter order,
   * then items with neither a file nor a URI are dropped.
   */
  public final void startSend() {
    if (!this.sending && this.peer != null) {
      ArrayList<SendItem> selection = new ArrayList<SendItem>();
      for (int i = 0; i < this.selectionAdapter.items.size(); i++) {
        if (this.selectionAdapter.selected.contains(i))
          selection.add((SendItem) this.selectionAdapter.items.get(i));
      }
      ArrayList<SendItem> valid = new ArrayList<SendItem>();
      Iterator selectedIt = selection.iterator();

      while (selectedIt.hasNext()) {
        SendItem candidate = (SendItem) selectedIt.next();
        if (candidate != null && (candidate.file != null || candidate.uri != null))
          valid.add(candidate);
      }

      if (valid.isEmpty()) {
        UiUtils.toast(this, mirrorMode ? "先勾选要投的照片或视频" : "先勾选要发送的文件");
      } else {
        // Takes the largest size, using the file's length when there is a file and the item's size
        // otherwise. 1073741824 is 2^30 bytes, so for items of 800 MB and 1.2 GB only the second
        // reaches the limit and triggers the 2.4G warning.
        long maxSize = 0L;

        SendItem sized;
        for (Iterator files = valid.iterator(); files.hasNext(); maxSize = Math.max(maxSize, sized.file != null ? sized.file.length() : sized.size)) {
          sized = (SendItem) files.next();
        }

        if (maxSize >= 1073741824L && "2.4G".equals(NetUtils.getWifiBand(this)))
          UiUtils.toast(this, "当前是 2.4G Wi-Fi，传大文件建议改用 5G 更快");

        // Setting sending blocks further startSend and setMode calls until it is cleared.
        this.sending = true;
        this.cancelled = false;
        this.cancelButton.setVisibility(View.VISIBLE);
        this.showPage(PAGE_SENDING);
        boolean stage = false;
        Iterator validIt = valid.iterator();

        // One item without a file sends the whole selection through SendPrepTask with argument 1,
        // and prepareFiles is skipped.
        while (validIt.hasNext()) {
          SendItem item = (SendItem) validIt.next();
          if (item.file == null) {
            stage = true;
            break;
          }
        }

        if (stage) {
          this.setPrimaryText("正在读取所选文件…");
          (new Thread(new SendPrepTask(this, valid, 1), "etv-read")).start();
          return;
        }

        // Every item here has a file, since the loop above found none missing.
        ArrayList<File> validFiles = new ArrayList<File>(valid.size());

        SendItem it;
        for (Iterator fileIt = valid.iterator(); fileIt.hasNext(); validFiles.add(it.file)) {
          it = (SendItem) fileIt.next();
        }

        this.prepareFiles(validFiles);
      }
    }
  }

  /**
   * Calls are ignored while sending or when the mode is unchanged. Leaving mode 1 saves its picks
   * and their checks, entering mode 1 restores them, and any other mode starts empty.
   */
  public final void setMode(int newMode) {
    if (!this.sending) {
      if (newMode != this.mode) {
        int oldMode = this.mode;//离开模式1时，先把当前的选择备份保存到previousItems里
        if (oldMode == 1) {
          this.previousItems.clear();
          this.previousItems.addAll(this.pickedItems);
          this.previousSelected.clear();
          this.previousSelected.addAll(this.selectionAdapter.selected);
        }

        this.mode = newMode;
        // The app list is read again when mode 0 comes back, since its cards are cleared here.
        if (oldMode == 0) this.appSourceLoaded = false;
        this.pickedItems.clear();//清出当前空间
        if (newMode == 1)//如果进模式1，把之前选好的恢复回来
          this.pickedItems.addAll(this.previousItems);

        if (newMode == 1 && !this.previousItems.isEmpty()) {//如果进模式1，且previousItems里有东西
          FileAdapter old = this.selectionAdapter;
          HashSet<Integer> keptSelection = new HashSet<Integer>(this.previousSelected);//取出离开模式1时保存的选中下标
          old.items.clear();//把老selection清空
          old.selected.clear();//老selection清空
          if (this.pickedItems != null)
            old.items.addAll(this.pickedItems);

          Iterator iterator = keptSelection.iterator();

          while (iterator.hasNext()) {
            Integer selectedIndex = (Integer) iterator.next();
            if (selectedIndex != null && selectedIndex < old.items.size())
              old.selected.add(selectedIndex);
          }

          old.notifyDataSetChanged();
        } else {
          // Reached for mode 0 and for mode 1 with nothing saved, so the adapter starts from the
          // cleared pickedItems.
          this.selectionAdapter.setItems(this.pickedItems);//重置页面所有数据
        }

        this.updateSummary();
        this.startPickerFlow();
      }
    }
  }
}
