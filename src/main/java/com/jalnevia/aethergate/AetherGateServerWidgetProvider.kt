package com.jalnevia.aethergate

// SKELETON: replaced by the real implementation (issue 7).
import android.appwidget.AppWidgetProvider
import android.content.Context

class AetherGateServerWidgetProvider : AppWidgetProvider() {
    companion object {
        fun refreshAll(context: Context): Unit = TODO()
    }
}
