package com.jalnevia.aethergate

import android.appwidget.AppWidgetManager
import android.service.quicksettings.Tile
import android.view.View
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AetherSurfacesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    private val store = AetherSurfaceStateStore

    /**
     * The store is one shared object, so it is reset after every test to keep state from leaking
     * into the next one.
     */
    @After
    fun tearDown() = store.resetForTests()

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun statusUpdateReachesWidgetAndItsButtonStopsWhileConnected() {
        val id = widgets.createWidget(AetherGateWidgetProvider::class.java, R.layout.widget_aethergate)
        // Before any status update, the world indicator is hidden.
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById<View>(R.id.widget_world)!!.visibility)

        store.updateStatus(app, "Connected", "connected", locationLabel = "Oslo")
        store.updateLocationState(app, "oslo", "Oslo", activeLocationCount = 3)
        val view = widgets.getViewFor(id)
        assertEquals("Connected", text(view, R.id.widget_status))
        assertEquals("Oslo", text(view, R.id.widget_location))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.widget_world)!!.visibility)
        // While connected, the connect button reads "Disconnect", and pressing it sends STOP
        // instead of starting a connection.
        assertEquals("Disconnect", text(view, R.id.widget_connect))

        view.findViewById<View>(R.id.widget_connect)!!.performClick()
        assertEquals(AetherGateAndroidContract.Actions.STOP, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun serverWidgetButtonCyclesThroughSelectableLocationsAndAppliesWhileConnected() {
        val locations = """{"locations":[
            {"location_id":"off","display_name":"Off","status":"offline","selection_policy":"recommended"},
            {"location_id":"b","display_name":"Berlin","status":"available","load_percent":70},
            {"location_id":"a","display_name":"Amsterdam","status":"available","selection_policy":"recommended","load_percent":90},
            {"location_id":"c","display_name":"Cork","status":"degraded","load_percent":5}]}"""
        store.updateLocationState(app, "a", "Amsterdam", activeLocationCount = 3, locationsJson = locations)
        // Amsterdam comes first despite its 90% load, and the offline entry comes last even though
        // it is also marked recommended.
        assertEquals(listOf("a", "b", "c", "off"), store.locationChoices(app).map { it.locationId })
        val id = widgets.createWidget(AetherGateServerWidgetProvider::class.java, R.layout.widget_aethergate_server)

        // The click only records a broadcast, so the test hands that broadcast to a new provider
        // itself and then reads the widget again.
        fun press(): View {
            widgets.getViewFor(id).findViewById<View>(R.id.server_widget_next)!!.performClick()
            val broadcast = shadowOf(app).broadcastIntents.last()
            AetherGateServerWidgetProvider().onReceive(app, broadcast)
            return widgets.getViewFor(id)
        }
        // The current location is Amsterdam, so the first press moves to Berlin. While
        // disconnected, the press only changes the label and starts nothing.
        assertEquals("Berlin", text(press(), R.id.server_widget_location))
        assertEquals(null, shadowOf(app).nextStartedService)

        store.updateStatus(app, "Connected", "connected")
        // Once connected, a press also applies the new choice through the service.
        val view = press()
        assertEquals("Cork", text(view, R.id.server_widget_location))
        // The count comes from activeLocationCount = 3, not from the four listed entries.
        assertEquals("3 locations ready", text(view, R.id.server_widget_count))
        val apply = shadowOf(app).nextStartedService
        assertEquals(AetherGateAndroidContract.Actions.APPLY_LOCATION_SELECTION, apply.action)
        assertEquals("c", apply.getStringExtra(AetherGateAndroidContract.Extras.SELECTED_LOCATION_ID))
        // After Cork the cycle wraps to Amsterdam and skips the offline entry.
        assertEquals("Amsterdam", text(press(), R.id.server_widget_location))
    }

    @Test
    fun tileShowsStateAndClickConnectsOrStops() {
        val tile = Robolectric.setupService(AetherQuickSettingsTileService::class.java)
        tile.onStartListening()
        // A disconnected tile is inactive, and tapping it opens MainActivity with auto-connect
        // instead of starting the service directly.
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        tile.onClick()
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertTrue(launch.getBooleanExtra(AetherGateAndroidContract.Extras.LAUNCH_AUTO_CONNECT, false))

        store.updateStatus(app, "Connected", "connected")
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        assertEquals(AetherGateAndroidContract.Actions.STOP, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun refreshesSurfacesOnlyOnRealStatusOrSpeedBucketChanges() {
        var refreshes = 0
        store.surfaceRefreshHook = { refreshes++ }
        // A fixed clock keeps speed sampling out of the refresh count.
        store.nowProvider = { 1_000_000L }
        store.updateStatus(app, "Connected", "connected")
        // A repeated identical status does not refresh.
        store.updateStatus(app, "Connected", "connected")
        assertEquals(1, refreshes)
        store.updateStatus(app, "Reconnecting", "reconnecting")
        store.updateStats(app, 20_000, 0)
        // 20_000 and 30_000 fall in the same speed bucket, but 40_000 does not.
        store.updateStats(app, 30_000, 0)
        assertEquals(3, refreshes)
        store.updateStats(app, 40_000, 0)
        assertEquals(4, refreshes)
        // 40_000 shows as 39, which matches 40_000 / 1024 = 39.06 rounded down.
        assertEquals("Down 39 KB/s  Up 0 KB/s", store.snapshot(app).speedLine)
    }

    @Test
    fun portalStateLabels() {
        val portal = """{"tier":"plus","tier_label":"Plus","session_manager_available":true,
            "session_shares":[{},{}],"downloads":{"openvpn":false,"windows":true}}"""
        store.updatePortalState(app, JSONObject(portal))
        val snapshot = store.snapshot(app)
        // The mode comes from tier_label, and two share entries give "(2)".
        assertEquals("Plus", snapshot.modeLabel)
        assertEquals("Shared access (2)", snapshot.sessionLabel)
        // openvpn=false is dropped, windows=true is kept, and Aether and Android appear although
        // the map does not list them.
        assertEquals("Aether, Android, Windows", snapshot.downloadsLabel)
        assertTrue(snapshot.signedIn)
    }
}
