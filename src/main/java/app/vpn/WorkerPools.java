/*
 * Holds a shared INSTANCE plus a concurrent key set and a concurrent cache map, both filled in the
 * static block; INSTANCE is created first because static initializers run in textual order.
 */
package app.vpn;

import androidx.annotation.NonNull;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public final class WorkerPools {
  public static final @NonNull
  WorkerPools INSTANCE = new WorkerPools();
  public static final @NonNull ConcurrentHashMap.KeySetView activeKeys;
  public static final @NonNull ConcurrentHashMap cache;

  static {
    new Semaphore(24);
    Executors.newCachedThreadPool(new NamedThreadFactory(6));
    activeKeys = java.util.concurrent.ConcurrentHashMap.newKeySet();
    cache = new java.util.concurrent.ConcurrentHashMap();
  }
}
