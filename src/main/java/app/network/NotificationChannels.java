/*
 * Builds the two NotificationChannel objects for TransferService's notifications. They take effect
 * only once registered with NotificationManager, and the class exists only on API 26 and later.
 */
package app.network;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/** Notification channels of TransferService (API 26+ only). */
public final class NotificationChannels {
    private NotificationChannels() {
    }

    /** "transfer": the ongoing notification of the running transfer service. */
    public static NotificationChannel createTransferChannel() {
        // Low importance shows the notification without sound. The launcher badge is turned off.
        NotificationChannel ch = new NotificationChannel("transfer", "传输服务", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("后台收发文件时显示");
        ch.setShowBadge(false);
        return ch;
    }

    /** "events": one-off notices such as a finished transfer. */
    public static NotificationChannel createSecondaryChannel() {
        NotificationChannel ch = new NotificationChannel("events", "传输提醒", NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("文件收发完成等提醒");
        return ch;
    }
}
