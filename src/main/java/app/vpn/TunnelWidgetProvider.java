/*
 * Abstract widget provider holding only shared static state: a scheduler, last widget id and
 * update time, a refresh flag, two key maps, a lazily built route state and a network tag
 * defaulting to "none".
 */
package app.vpn;

import android.appwidget.AppWidgetProvider;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import f.Scheduler;

import java.util.HashMap;

public abstract class TunnelWidgetProvider extends AppWidgetProvider {
  @Nullable public static Scheduler scheduler;
  @Nullable public static Integer lastWidgetId;
  public static long lastUpdateMillis;
  public static boolean refreshPending;
  public static final @NonNull
  HashMap sessionsByKey = new HashMap();
  public static final @NonNull
  kotlin.Lazy lazyRouteState = kotlin.LazyKt.lazy(WidgetInitializers.ROUTE_STATE);
  public static final @NonNull
  HashMap callbacksByKey = new HashMap();
  public static volatile @NonNull String networkTag = "none";
}
