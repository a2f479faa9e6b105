/*
 * Home-screen widget that shows the stored location label and location count, with a button that
 * steps to the next location. Each render reads AetherSurfaceStateStore.snapshot. The button's
 * broadcast comes back to onReceive, which advances the stored choice and, when the snapshot says
 * connected, asks AetherVpnService to switch to that location.
 */
package com.jalnevia.aethergate

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews

class AetherGateServerWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // One RemoteViews is built and shared by every widget id.
        val views = views(context)
        for (id in appWidgetIds) appWidgetManager.updateAppWidget(id, views)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super runs first, so the standard widget broadcasts still reach onUpdate.
        super.onReceive(context, intent)
        if (intent.action != ACTION_NEXT_LOCATION) return
        // cycleToNextLocation persists the choice and refreshes the surfaces.
        val choice = AetherSurfaceStateStore.cycleToNextLocation(context) ?: return
        Log.i("AetherGate", "Server widget selected ${choice.locationId}")
        // While disconnected only the stored choice changes, and no service is started.
        if (AetherSurfaceStateStore.snapshot(context).isConnected) {
            context.startService(
                Intent(context, AetherVpnService::class.java)
                    .setAction(AetherGateAndroidContract.Actions.APPLY_LOCATION_SELECTION)
                    .putExtra(AetherGateAndroidContract.Extras.SELECTED_LOCATION_ID, choice.locationId),
            )
        }
    }

    companion object {
        const val ACTION_NEXT_LOCATION = "com.jalnevia.aethergate.NEXT_LOCATION"

        /**
         * Does nothing when there is no manager or no placed widget.
         */
        fun refreshAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(context, AetherGateServerWidgetProvider::class.java))
            if (ids.isNotEmpty()) manager.updateAppWidget(ids, views(context))
        }

        private fun views(context: Context): RemoteViews {
            val snapshot = AetherSurfaceStateStore.snapshot(context)
            val count = snapshot.activeLocationCount
            return RemoteViews(context.packageName, R.layout.widget_aethergate_server).apply {
                setTextViewText(R.id.server_widget_location, snapshot.locationLabel)
                // For example, 3 gives "3 locations ready" and 1 gives the singular form.
                setTextViewText(R.id.server_widget_count, if (count == 1) "1 location ready" else "$count locations ready")
                setOnClickPendingIntent(
                    R.id.server_widget_next,
                    PendingIntent.getBroadcast(
                        context,
                        0,
                        Intent(context, AetherGateServerWidgetProvider::class.java).setAction(ACTION_NEXT_LOCATION),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    ),
                )
            }
        }
    }
}
