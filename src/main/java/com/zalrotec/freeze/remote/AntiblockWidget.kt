/*
 * Draws the home-screen widget for the VPN service. The framework's onUpdate and the app's own
 * updateAll both go through one private update, which reads the service's running flag and its
 * wantsRunning intent and turns them into a three-state visual. That visual picks a string and a
 * colour, and the same RemoteViews, with its tap action, is pushed to every id given. updateAll
 * looks up the placed ids itself, so code outside the widget framework can redraw all widgets
 * after a state change.
 */
package com.zalrotec.freeze.remote

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import app.vpn.TunnelWidgetProvider
import com.zalrotec.vpn369tv.R

/** Home-screen widget: shows the VPN state; a tap connects through [WidgetVpnConnectActivity]. */
class AntiblockWidget : TunnelWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        update(context, manager, ids)
    }

    companion object {
        /** Redraws every placed widget from the service's current state. */
        @JvmStatic
        fun updateAll(ctx: Context) {
            val manager = AppWidgetManager.getInstance(ctx)
            // Only ids placed for this provider's component are returned, so other widgets of the
            // app are left alone.
            update(ctx, manager, manager.getAppWidgetIds(ComponentName(ctx, AntiblockWidget::class.java)))
        }

        private fun update(ctx: Context, manager: AppWidgetManager, ids: IntArray) {
            // A service that still wants its tunnel (retrying after a failure) is connecting.
            val visual = VpnUiPulse.visual(
                AntiblockVpnService.isRunning(), AntiblockVpnService.instance?.wantsRunning == true
            )
            // The when has no else branch and covers the three Visual values, so a new value must
            // get its own string and colour here.
            val (text, color) = when (visual) {
                VpnUiPulse.Visual.ON -> R.string.widget_on to R.color.vpn_on
                VpnUiPulse.Visual.CONNECTING -> R.string.widget_connecting to R.color.vpn_connecting
                VpnUiPulse.Visual.OFF -> R.string.widget_off to R.color.vpn_off
            }
            val views = RemoteViews(ctx.packageName, R.layout.widget_antiblock)
            views.setTextViewText(R.id.widgetStatus, ctx.getString(text))
            views.setInt(R.id.widgetStatus, "setBackgroundColor", ctx.getColor(color))
            // The activity is started from the widget host, not from an activity, so it needs the
            // new-task flag.
            val tap = Intent(ctx, WidgetVpnConnectActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            views.setOnClickPendingIntent(
                R.id.widgetStatus,
                PendingIntent.getActivity(ctx, 0, tap, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            )
            // One RemoteViews is applied to all ids at once, so every placed widget shows the same
            // state.
            manager.updateAppWidget(ids, views)
        }
    }
}
