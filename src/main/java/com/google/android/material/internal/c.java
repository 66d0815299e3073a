package com.google.android.material.internal;

import app.album.PacketHeader;
import app.ui.action.StatusRefresher;
import app.apps.ActivityMessageForwarder;
import app.ui.callbacks.UiUtils;
import app.focus.CommonUtils;
import net.jalvovia.ProgressTracker;
import app.transfer.TextInputDialogs;

import android.content.Context;
import android.widget.Button;

import com.quavolix.partner.optimize.OptimizeActivity;
import com.quavolix.partner.tools.PushInstallActivity;

import app.text.StringUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The kind value picks the job. 1 probes adb and reads disabled packages, 2
 * offers the install-link dialog, and any other value finishes a send. The target must be the
 * class that kind expects.
 */
public final class c implements Runnable {
  public final int a;

  public final Object c;

  public final boolean b;

  public c(Object target, boolean flag, int kind) {
    this.a = kind;
    this.c = target;
    this.b = flag;
  }

  @Override
  public final void run() {
    int k = this.a;
    if (k != 0) {
      if (k != 1) {
        if (k != 2) {
          // The completion callback runs first, then the button is hidden (8 is View.GONE). A true
          // flag reports a cancelled send with the partial count.
          ProgressTracker tracker = (ProgressTracker)this.c;
          ((Runnable)tracker.onDone).run();
          ((Button)tracker.button).setVisibility(8);
          String str = this.b ? StringUtils.concatCount(new StringBuilder("已取消，成功发送 "), " 个", tracker.count) : ("已发送 " + tracker.count + " 个文件到 " + (String)tracker.destination);
          UiUtils.showToast((Context)tracker.context, str);
          return;
        } 
        String[] arrayOfString = PushInstallActivity.APK_EXTENSIONS;
        boolean bool = this.b;
        PushInstallActivity pushInstallActivity = (PushInstallActivity)this.c;
        // The dialog opens only when the flag is false, and never on a finishing activity.
        if (!bool) {
          if (!pushInstallActivity.isFinishing())
            TextInputDialogs.showTextInput(pushInstallActivity, "推个安装包", "在手机上粘贴安装包的下载网址，以 .apk 结尾最稳", new ActivityMessageForwarder(pushInstallActivity)); 
        } 
        return;
      } 
      OptimizeActivity optimizeActivity = (OptimizeActivity)this.c;
      boolean bool1 = this.b;
      int i = OptimizeActivity.reserved;
      // Probe the local adbd with a CNXN handshake; a CNXN reply means adb is usable.
      boolean connected = false;
      Socket socket = null;
      try {
        Socket candidate = new Socket();
        candidate.connect(new InetSocketAddress("127.0.0.1", Integer.getInteger("partner.adb.port", 5555)), 3000);
        candidate.setSoTimeout(3000);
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
      optimizeActivity.busy = connected;
      // Disabled packages are rescanned only over a working connection. Otherwise the previous set
      // is kept.
      if (connected) {
        String str1;
        String str = CommonUtils.execAdbShell("pm list packages -d");
        // An ERR: reply gives an empty string, so the set is cleared and stays empty.
        if (str.startsWith("ERR:")) {
          str1 = "";
        } else {
          StringBuilder stringBuilder1 = new StringBuilder();
          // Lines look like "package:name", and names are joined with commas, e.g. "a,b".
          String[] arrayOfString = str.split("\n");
          int m = arrayOfString.length;
          for (int n = 0; n < m; n++) {
            String str2 = arrayOfString[n].trim();
            if (str2.startsWith("package:")) {
              str2 = str2.substring(8).trim();
              if (!str2.isEmpty()) {
                if (stringBuilder1.length() > 0)
                  stringBuilder1.append(','); 
                stringBuilder1.append(str2);
              } 
            } 
          } 
          str1 = stringBuilder1.toString();
        } 
        optimizeActivity.disabledPackages.clear();
        // Splitting an empty string yields one empty entry, which the isEmpty check drops.
        for (String pkg : str1.split(",")) {
          String trimmed = pkg.trim();
          if (!trimmed.isEmpty())
            optimizeActivity.disabledPackages.add(trimmed); 
        } 
      } 
      UiUtils.postToUi(new StatusRefresher(optimizeActivity, connected, bool1));
    } 
  }
}
