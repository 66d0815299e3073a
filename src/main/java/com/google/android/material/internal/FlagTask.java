/*
 * One Runnable class carries three unrelated jobs, chosen by kind, with the meaning of flag
 * depending on the job. The adb job runs on a worker thread. It opens a socket, checks the reply,
 * closes the socket, and only then runs a shell query for disabled packages. It writes
 * adbConnected and disabledPackages on the OptimizeActivity from that thread, then posts a
 * StatusRefresher to the UI thread. The send job and the dialog job touch views directly, so they
 * must run on the UI thread.
 */
package com.google.android.material.internal;

import app.album.PacketHeader;
import app.ui.action.StatusRefresher;
import app.apps.ActivityMessageForwarder;
import app.ui.callbacks.UiUtils;
import app.focus.CommonUtils;
import net.jalvovia.ProgressTracker;
import app.transfer.TextInputDialogs;

import android.view.View;

import com.quavolix.partner.optimize.OptimizeActivity;
import com.quavolix.partner.tools.PushInstallActivity;

import app.text.StringUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The kind value picks the job. 0 does nothing, 1 probes adb and reads disabled packages, 2
 * offers the install-link dialog, and any other value finishes a send. The target must be the
 * class that kind expects.
 */
public final class FlagTask implements Runnable {
  public final int kind;

  public final Object target;

  /**
   * For kind 1 it goes to StatusRefresher unchanged; for kind 2 true stops the dialog; for other
   * kinds true means the send was cancelled.
   */
  public final boolean flag;

  public FlagTask(Object target, boolean flag, int kind) {
    this.kind = kind;
    this.target = target;
    this.flag = flag;
  }

  @Override
  public final void run() {
    int k = this.kind;
    // Kind 0 skips every branch and returns at the end of run.
    if (k != 0) {
      if (k != 1) {
        if (k != 2) {
          // The completion callback runs first, then the button is hidden (8 is View.GONE). A true
          // flag reports a cancelled send with the partial count.
          ProgressTracker tracker = (ProgressTracker)this.target;
          tracker.onDone.run();
          tracker.button.setVisibility(View.GONE);
          // With flag false, a count of 3 and a destination D, the message reads "已发送 3 个文件到 D".
          String message = this.flag ? StringUtils.concatCount(new StringBuilder("已取消，成功发送 "), " 个", tracker.count) : ("已发送 " + tracker.count + " 个文件到 " + tracker.destination);
          UiUtils.showToast(tracker.context, message);
          return;
        } 
        PushInstallActivity pushInstallActivity = (PushInstallActivity)this.target;
        // The dialog opens only when the flag is false, and never on a finishing activity.
        if (!this.flag) {
          if (!pushInstallActivity.isFinishing())
            TextInputDialogs.showTextInput(pushInstallActivity, "推个安装包", "在手机上粘贴安装包的下载网址，以 .apk 结尾最稳", new ActivityMessageForwarder(pushInstallActivity)); 
        } 
        return;
      } 
      OptimizeActivity optimizeActivity = (OptimizeActivity)this.target;
      // Probe the local adbd with a CNXN handshake; a CNXN reply means adb is usable.
      boolean connected = false;
      Socket socket = null;
      try {
        Socket candidate = new Socket();
        // The port comes from the system property partner.adb.port, or 5555 when unset; the
        // connect waits at most 3000 ms.
        candidate.connect(new InetSocketAddress("127.0.0.1", Integer.getInteger("partner.adb.port", 5555)), 3000);
        // Without a read timeout, readAdbMessage could block forever; a timeout throws and lands
        // in the catch below.
        candidate.setSoTimeout(3000);
        // Assigned only after connect succeeds, so a failed connect leaves nothing open to close.
        socket = candidate;
        OutputStream outputStream = socket.getOutputStream();
        InputStream inputStream = socket.getInputStream();
        // A reply counts only when its code equals the command sent. Any exception or timeout
        // leaves connected false.
        CommonUtils.writeAdbMessage(outputStream, 1314410051, 16777216, 4096, "device::\000".getBytes("UTF-8"));
        PacketHeader packetHeader = CommonUtils.readAdbMessage(inputStream);
        if (packetHeader != null && packetHeader.code == 1314410051) {
          connected = true;
        } else {
          connected = false;
        } 
      } catch (Throwable throwable) {
        connected = false;
      } 
      // Reached on every path. The socket is still null here if connect failed.
      CommonUtils.closeQuietly(socket);
      // Written from this worker thread before the UI refresh is posted, so StatusRefresher runs
      // after the new value is set.
      optimizeActivity.adbConnected = connected;
      // Disabled packages are rescanned only over a working connection. Otherwise the previous set
      // is kept.
      if (connected) {
        String joinedNames;
        // A separate helper call; the probe socket is already closed at this point.
        String shellOutput = CommonUtils.execAdbShell("pm list packages -d");
        // An ERR: reply gives an empty string, so the set is cleared and stays empty.
        if (shellOutput.startsWith("ERR:")) {
          joinedNames = "";
        } else {
          StringBuilder disabledNames = new StringBuilder();
          // Lines look like "package:name", and names are joined with commas, e.g. "a,b".
          String[] outputLines = shellOutput.split("\n");
          int m = outputLines.length;
          for (int n = 0; n < m; n++) {
            String listedPackage = outputLines[n].trim();
            if (listedPackage.startsWith("package:")) {
              // Drops the 8-character "package:" prefix, so " package: com.x " becomes "com.x";
              // lines without the prefix are ignored.
              listedPackage = listedPackage.substring(8).trim();
              if (!listedPackage.isEmpty()) {
                // A comma goes only between names, never before the first.
                if (disabledNames.length() > 0)
                  disabledNames.append(','); 
                disabledNames.append(listedPackage);
              } 
            } 
          } 
          joinedNames = disabledNames.toString();
        } 
        // Cleared and refilled on this worker thread, so a reader on another thread can briefly
        // see the set empty or half filled.
        optimizeActivity.disabledPackages.clear();
        // Splitting an empty string yields one empty entry, which the isEmpty check drops.
        for (String pkg : joinedNames.split(",")) {
          String trimmed = pkg.trim();
          if (!trimmed.isEmpty())
            optimizeActivity.disabledPackages.add(trimmed); 
        } 
      } 
      // Posted on every kind-1 run, whether or not the probe succeeded.
      UiUtils.postToUi(new StatusRefresher(optimizeActivity, connected, this.flag));
    } 
  }
}
