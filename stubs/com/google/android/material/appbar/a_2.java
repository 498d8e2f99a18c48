package com.google.android.material.appbar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * Stand-in for the outlined API-26 notification-channel helpers that the VPN service calls
 * (Material is not served here): b() makes the service's channel, h() and w() configure it.
 */
public final class a_2 {
    private a_2() {
    }

    /** Class-init step of the outline; the framework needs nothing before the channel. */
    public static void e() {
    }

    public static NotificationChannel b() {
        return new NotificationChannel("antiblock_vpn", "VPN", NotificationManager.IMPORTANCE_LOW);
    }

    public static void h(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void w(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }
}
