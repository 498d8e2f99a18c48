/*
 * Process-wide tunnel counters and status strings kept in static fields, read together by
 * describeStats into one log line. The static block runs after INSTANCE is created and assigns
 * every field; counters start at zero, listenerState at "stopped" and lastEvent at "none".
 */
package app.vpn;

import androidx.annotation.NonNull;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

public final class TunnelStats {
  public static final  @NotNull
  TunnelStats INSTANCE = new TunnelStats();

  static {
    new Semaphore(64);
    Executors.newCachedThreadPool(new NamedThreadFactory(4));
    activeKeys = java.util.concurrent.ConcurrentHashMap.newKeySet();
    acceptCount = new java.util.concurrent.atomic.AtomicLong();
    activeCount = new java.util.concurrent.atomic.AtomicLong();
    tlsRecordCount = new java.util.concurrent.atomic.AtomicLong();
    plainCount = new java.util.concurrent.atomic.AtomicLong();
    failCount = new java.util.concurrent.atomic.AtomicLong();
    rejectCount = new java.util.concurrent.atomic.AtomicLong();
    listenerState = "stopped";
    lastEvent = "none";
  }

  /**
   * Fields are declared without initializers after the block, so the block's assignments stand; an
   * initializer added here would run later and replace them.
   */
  public static final ConcurrentHashMap.KeySetView activeKeys;
  public static final AtomicLong acceptCount;
  public static final AtomicLong activeCount;
  public static final AtomicLong tlsRecordCount;
  public static final AtomicLong plainCount;
  public static final AtomicLong failCount;
  public static final AtomicLong rejectCount;
  public static volatile @NonNull String listenerState;
  public static volatile @NonNull String lastEvent;

  /**
   * Each counter is read separately, so the line is not one atomic snapshot; the listener prefix
   * and the bracketed tag list are fixed text.
   */
  public static @NotNull String describeStats() {
    return "listener=DOWN:10833 state=" + listenerState
      + " accept=" + acceptCount.get()
      + " active=" + activeCount.get()
      + " tlsrec=" + tlsRecordCount.get()
      + " plain=" + plainCount.get()
      + " fail=" + failCount.get()
      + " reject=" + rejectCount.get()
      + " last=" + lastEvent
      + " [20261102-APK-DISCORD-LTE-NOVPS-V1|20261103-APK-DISCORD-TG-NOVPS-TIER-V1|20261103-APK-DISCORD-OPENWRT-QUIC-V1|20261104-APK-DISCORD-LTE-TPWS-FRAG-V1|20261104-APK-DISCORD-LTE-VOICE-UDP443-V2|20261104-APK-DISCORD-LTE-TLSREC-V3]";
  }

}
