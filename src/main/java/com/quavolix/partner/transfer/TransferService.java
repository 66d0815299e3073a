/*
 * Foreground service that hosts the HTTP server for incoming transfers and a discovery responder
 * thread. The first onStartCommand binds a listener on the first free port from 47823 to 47862,
 * trying one address family and then the other, and then starts the server task and the responder.
 * Every start posts the same ongoing notification showing this device's ip:port. onDestroy raises
 * stopRequested, which the responder thread was given, and closes the server socket and executor.
 * The static currentPort publishes the last port bound successfully.
 */
package com.quavolix.partner.transfer;

import app.text.StringUtils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.quavolix.partner.R;

import app.album.UiTask;

import app.network.NetUtils;
import app.network.NotificationChannels;

import device.DeviceUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicBoolean;

import app.transfer.HttpServer;
import app.transfer.WorkRunnable;

public class TransferService
  extends Service {

  /**
   * Only positive bound ports are written here, so after a failed bind this keeps its previous
   * value, starting at 47823.
   */
  public static volatile int currentPort = 47823;

  public final AtomicBoolean stopRequested = new AtomicBoolean(false);

  public HttpServer server;


  // The bound port (may differ from 47823 if that one is taken); -1 if no port could be bound.
  public int port = 47823;

  @Override
  public final IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public final void onCreate() {
    super.onCreate();

    // Notification channels exist from API 26, so older versions skip this.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) {
        NotificationChannel transferChannel = NotificationChannels.createTransferChannel();
        nm.createNotificationChannel(transferChannel);

        NotificationChannel secondaryChannel = NotificationChannels.createSecondaryChannel();
        nm.createNotificationChannel(secondaryChannel);
      }
    }
  }

  @Override
  public final void onDestroy() {
    // The stop flag is set first so the discovery thread can see it. Closing the server socket
    // makes a blocked accept throw, and shutdownNow interrupts the executor's tasks.
    this.stopRequested.set(true);
    HttpServer httpServer = this.server;
    if (httpServer != null) {
      httpServer.running.set(false);
      ServerSocket socket = httpServer.serverSocket;
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException ignored) {}
      }
      httpServer.executor.shutdownNow();
    }
    super.onDestroy();
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    // Start the server and the discovery responder once only; later calls only refresh the notification.
    if (this.server == null) {
      HttpServer httpServer = new HttpServer(this);
      this.server = httpServer;
      int boundPort = -1;
      try {
        // Try the preferred address family first, then the other one.
        boolean ipv6 = NetUtils.getIpv4Address() == null;
        int fallbackPort = 47823;
        ServerSocket socket = null;
        ServerSocket firstSocket = null;
        int listenPort = 47823;
        // Tries 40 ports, 47823 through 47862, and stops at the first socket openSocket returns.
        // If none is free, listenPort becomes -1.
        while (true) {
          if (listenPort >= 47863) {
            listenPort = -1;
            break;
          }
          firstSocket = httpServer.openSocket(listenPort, ipv6);
          if (firstSocket != null) break;
          listenPort++;
        }
        // The probe gets at most 3 seconds. An unreachable IPv4 socket is closed, which leaves
        // socket null and sends the code to the other family. IPv6 sockets are not probed.
        if (firstSocket != null && !ipv6) {
          // Check that the IPv4 listener can actually be reached.
          AtomicBoolean reachable = new AtomicBoolean(false);
          Thread probe = new Thread(new UiTask(listenPort, reachable), "v4-probe");
          probe.setDaemon(true);
          probe.start();
          try {
            probe.join(3000L);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
          if (!reachable.get()) {
            Log.w("HttpServer", "IPv4 bind on " + listenPort + " not reachable, falling back to IPv6");
            try {
              firstSocket.close();
            } catch (Throwable ignored) {}
            listenPort = -1;
          } else {
            socket = firstSocket;
          }
        } else {
          socket = firstSocket;
        }
        // The fallback uses the other address family and restarts from 47823.
        if (socket == null) {
          for (; fallbackPort < 47863; fallbackPort++) {
            socket = httpServer.openSocket(fallbackPort, !ipv6);
            if (socket != null) {
              listenPort = fallbackPort;
              break;
            }
          }
        }
        if (socket == null) {
          Log.e("HttpServer", "no free port");
        } else {
          httpServer.serverSocket = socket;
          httpServer.port = listenPort;
          httpServer.running.set(true);
          httpServer.executor.execute(new androidx.constraintlayout.helper.widget.TargetTask(httpServer, 9));
          Log.i("HttpServer", "listening on " + httpServer.port + " (" + (httpServer.ipv6 ? "IPv6" : "IPv4") + ")");
          boundPort = httpServer.port;
        }
      } catch (Exception e) {
        Log.e("HttpServer", "start", e);
      }
      // On failure this is -1, and the notification then shows -1 as the port.
      this.port = boundPort;
      if (boundPort > 0) currentPort = boundPort;
      this.stopRequested.set(false);

      // Answers discovery requests from senders until the service stops.
      final int port = this.port;
      final String name = DeviceUtils.getNickname();
      final String role = DeviceUtils.isBravia() ? "tv" : "phone";
      final AtomicBoolean stop = this.stopRequested;
      // The responder gets the bound port, the nickname and a "tv" or "phone" role, and it stops
      // through the shared stopRequested flag.
      new Thread(
        new WorkRunnable(stop, port, name, role), "discovery-serve").start();

      Log.i("TransferService", "service started on " + this.port);

      Context applicationContext = this.getApplicationContext();
      HttpServer.callback =
        new androidx.constraintlayout.core.state.TargetCallback(applicationContext, 10);
    }
    Intent openIntent = new Intent();
    openIntent.setClassName(this.getPackageName(), "com.quavolix.partner.transfer.ReceiveActivity");
    openIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // FLAG_IMMUTABLE is added from API 23, where it exists. Android 12 and later require a
    // mutability flag on PendingIntents.
    int immutable = android.os.Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
    PendingIntent pi = PendingIntent.getActivity(this, 0, openIntent,
      immutable | PendingIntent.FLAG_UPDATE_CURRENT
    );

    String ip = NetUtils.formatHost(NetUtils.getLocalAddress());
    String title = this.getString(R.string.transfer_notification_title);
    // ip:port this device listens on for incoming transfers.
    String address = ip != null ? StringUtils.builder(ip, ":").append(this.port).toString() : "未连接 Wi-Fi";
    String text = "等待接收  " + address;

    NotificationCompat.Builder b =
      new NotificationCompat.Builder(this, "transfer")
        .setContentTitle(title).setContentText(text)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentIntent(pi).setOngoing(true)
        .setCategory(NotificationCompat.CATEGORY_PROGRESS);
    // The same id is used on every start, so repeated starts replace one notification. It is
    // built after the server start, so it shows the port actually bound.
    this.startForeground(4711, b.build());

    return START_STICKY;
  }
}
