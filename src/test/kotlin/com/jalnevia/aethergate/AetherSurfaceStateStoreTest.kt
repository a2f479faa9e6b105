package com.jalnevia.aethergate

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AetherSurfaceStateStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = AetherSurfaceStateStore
    private var refreshes = 0

    @Before
    fun setUp() {
        store.surfaceRefreshHook = { refreshes++ }
        store.nowProvider = { 1_000_000L }
    }

    @After
    fun tearDown() = store.resetForTests()

    @Test
    fun refreshesSurfacesOnlyOnRealStatusOrSpeedBucketChanges() {
        store.updateStatus(context, "Connected", "connected")
        store.updateStatus(context, "Connected", "connected")
        assertEquals(1, refreshes)
        store.updateStatus(context, "Reconnecting", "reconnecting")
        store.updateStats(context, 20_000, 0)
        store.updateStats(context, 30_000, 0)
        assertEquals(3, refreshes)
        store.updateStats(context, 40_000, 0)
        assertEquals(4, refreshes)
        assertEquals("Down 39 KB/s  Up 0 KB/s", store.snapshot(context).speedLine)
    }

    @Test
    fun portalStateLabels() {
        val portal = """{"tier":"plus","tier_label":"Plus","session_manager_available":true,
            "session_shares":[{},{}],"downloads":{"openvpn":false,"windows":true}}"""
        store.updatePortalState(context, JSONObject(portal))
        val snapshot = store.snapshot(context)
        assertEquals("Plus", snapshot.modeLabel)
        assertEquals("Shared access (2)", snapshot.sessionLabel)
        assertEquals("Aether, Android, Windows", snapshot.downloadsLabel)
        assertEquals(true, snapshot.signedIn)
    }
}
