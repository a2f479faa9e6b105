package com.jalnevia.aethergate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import com.jalnevia.aethergate.AetherGateAndroidContract.Actions
import com.jalnevia.aethergate.AetherGateAndroidContract.Broadcasts
import com.jalnevia.aethergate.AetherGateAndroidContract.Extras
import com.jalnevia.aethergate.stubs.AetherRelayStub
import com.jalnevia.aethergate.stubs.RelayLocation
import com.jalnevia.aethergate.stubs.RelaySettings
import com.jalnevia.aethergate.stubs.TunDeviceStandIn
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AetherVpnServiceTest.ProtectingVpnService::class])
class AetherVpnServiceTest {
    /** protect(DatagramSocket) needs an Android-only method; here it just succeeds. */
    @Implements(VpnService::class)
    class ProtectingVpnService : ShadowVpnService() {
        @Implementation
        fun protect(socket: DatagramSocket): Boolean = true
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Broadcasts are appended while the polling in await reads the list, so a copy-on-write list
     * is used.
     */
    private val received = CopyOnWriteArrayList<Intent>()
    /**
     * This is a cursor into received. Every broadcast await inspects, matching or not, is
     * consumed, so awaits must be written in the order the broadcasts arrive.
     */
    private var seen = 0
    private val relays = mutableListOf<AetherRelayStub>()
    private val devices = CopyOnWriteArrayList<TunDeviceStandIn>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            received += intent
        }
    }

    @Before
    fun setUp() {
        // Every tunnel the service builds is recorded, so devices.last() is the newest one after a
        // reconnect.
        AetherVpnService.builderFacadeFactory = { TunDeviceStandIn().also { devices += it } }
        val filter = IntentFilter()
        with(Broadcasts) { listOf(STATUS_UPDATE, ERROR_REPORT, LOCATION_LIST_UPDATE, ACCOUNT_STATE_UPDATE, UPDATE_NOTICE) }.forEach(filter::addAction)
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    }

    @After
    fun tearDown() {
        AetherVpnService.builderFacadeFactory = null
        devices.forEach { it.close() }
        relays.forEach { it.stop() }
    }

    private fun relay(settings: RelaySettings = RelaySettings(httpsPort = 0)) =
        startRelay(settings).also { relays += it }

    private fun start(relay: AetherRelayStub, password: String = "demo-pass", pinned: Boolean = true, logs: String? = null): AetherVpnService {
        val intent = Intent(app, AetherVpnService::class.java)
            .putExtra(Extras.HOST, "127.0.0.1")
            .putExtra(Extras.PORT, relay.port)
            .putExtra(Extras.USER, "demo")
            .putExtra(Extras.PASS, password)
            .putExtra(Extras.ALLOW_UNPINNED_IDENTITY, !pinned)
            .putExtra(Extras.DIAGNOSTICS_ENABLED, logs != null)
            .putExtra(Extras.DIAGNOSTICS_ENDPOINT, logs)
        // Unpinned starts send no SERVER_KEY at all.
        if (pinned) intent.putExtra(Extras.SERVER_KEY, relay.identityPublicKeyPem)
        return Robolectric.buildService(AetherVpnService::class.java, intent).create().startCommand(0, 1).get()
    }

    /**
     * This delivers further commands to the already running instance, with start id 2 after the
     * initial 1.
     */
    private fun AetherVpnService.send(intent: Intent) = onStartCommand(intent, 0, 2)

    /** The next broadcast (after those already taken) that matches. */
    private fun await(what: String, match: (Intent) -> Boolean): Intent = eventually(what, 10_000) {
        generateSequence { received.getOrNull(seen)?.also { seen++ } }.firstOrNull(match)
    }

    private fun awaitShare() = await("share") { it.hasExtra(Extras.SHARE_RESULT_JSON) }

    private fun status(state: String) = await(state) {
        it.action == Broadcasts.STATUS_UPDATE && it.getStringExtra(Extras.STATE) == state
    }

    private fun pingGateway(device: TunDeviceStandIn): ByteArray? {
        // This sends an ICMP echo from the device's own address, with the prefix length stripped,
        // to the gateway, and waits up to 5 s for a reply.
        device.writePacket(icmpEcho(device.addresses.single().substringBefore('/'), "10.77.0.1", 1))
        return device.readPacket(5_000)
    }

    @Test
    fun connectsCarriesTrafficAndShares() {
        val service = start(relay())
        status("connected")
        assertEquals("Aether Pro", await("account") { it.action == Broadcasts.ACCOUNT_STATE_UPDATE }.getStringExtra(Extras.ACCOUNT_TIER_LABEL))
        val locations = await("locations") { it.action == Broadcasts.LOCATION_LIST_UPDATE }
        assertTrue("Secondary" in locations.getStringExtra(Extras.LOCATIONS_JSON)!!)
        assertEquals(5, await("notice") { it.action == Broadcasts.UPDATE_NOTICE }.getIntExtra(Extras.NOTICE_VERSION_CODE, 0))
        val device = devices.single()
        // The tunnel takes all IPv4 traffic and resolves DNS through the gateway.
        assertEquals(listOf("0.0.0.0/0"), device.routes)
        assertEquals(listOf("10.77.0.1"), device.dnsServers)
        assertEquals(1400, device.mtu)
        val reply = pingGateway(device)!!
        // With a 20-byte IPv4 header, byte 20 is the ICMP type, and 0 is an echo reply. Bytes 12
        // to 15 hold the source address.
        assertEquals(0, reply[20].toInt())
        assertEquals("10.77.0.1", InetAddress.getByAddress(reply.copyOfRange(12, 16)).hostAddress)

        // A loopback echo server lets the test prove that data crosses the CONNECT tunnel of the
        // local proxy in both directions.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { echo ->
            thread(isDaemon = true) { echo.accept().use { it.getInputStream().copyTo(it.getOutputStream()) } }
            Socket("127.0.0.1", AetherLocalHttpProxy.DEFAULT_PORT).use { socket ->
                socket.soTimeout = 5_000
                socket.getOutputStream().write("CONNECT 127.0.0.1:${echo.localPort} HTTP/1.1\r\n\r\n".toByteArray())
                val input = socket.getInputStream().bufferedReader()
                assertEquals("HTTP/1.1 200 Connection Established", input.readLine())
                // This skips the line after the status line so that the next read is tunneled
                // data.
                input.readLine()
                socket.getOutputStream().write("echo\n".toByteArray())
                assertEquals("echo", input.readLine())
            }
        }

        service.send(Intent(Actions.REQUEST_SESSION_SHARE).putExtra(Extras.SHARE_LABEL, "Guest").putExtra(Extras.SHARE_TTL_HOURS, 2))
        val share = JSONObject(awaitShare().getStringExtra(Extras.SHARE_RESULT_JSON)!!)
        assertTrue("/session-share/" in share.getString("bundle_url"))
        // The TTL is 2 h, so expiry must fall before now + 3 h (10_800_000 ms).
        assertTrue(share.getLong("expires_at_ms") < System.currentTimeMillis() + 10_800_000)
        service.send(Intent(Actions.REVOKE_SESSION_SHARE).putExtra(Extras.SHARE_ID, share.getString("share_id")))
        // The revoke reply carries the portal state, and the share list is empty afterwards.
        val portal = JSONObject(awaitShare().getStringExtra(Extras.PORTAL_STATE_JSON)!!)
        assertEquals(0, portal.getJSONArray("session_shares").length())

        service.send(Intent(Actions.STOP))
        status("disconnected")
    }

    @Test
    fun failuresAreReportedLinksResumeAndMigrate() {
        val refusing = relay()
        // The diagnostics endpoint is the relay's own HTTPS port, so the stub receives the failure
        // report.
        start(refusing, password = "wrong", logs = "https://127.0.0.1:${refusing.httpsPort}/control/api/mobile/logs")
        val error = await("error report") { it.action == Broadcasts.ERROR_REPORT }
        assertEquals("auth_failed", error.getStringExtra(Extras.REASON_CODE))
        assertFalse(error.getBooleanExtra(Extras.RECOVERABLE, true))
        assertTrue(error.getBooleanExtra(Extras.SHOW_MODAL, false))
        val logged = eventually("diagnostics", 10_000) { refusing.diagnosticsReceived.firstOrNull() }
        // The report names the reason but must not contain the password that was sent.
        assertTrue("auth_failed" in logged && "wrong" !in logged)

        val relay = relay()
        val service = start(relay)
        val first = status("connected")
        // The foreground keepalive is 30 s. It becomes 45 s once the activity is hidden.
        assertEquals(30_000L, first.getLongExtra(Extras.TCP_KEEPALIVE_INTERVAL_MS, 0))
        relay.dropConnections()
        val lost = await("lost link report") { it.action == Broadcasts.ERROR_REPORT }
        assertTrue(lost.getBooleanExtra(Extras.RECOVERABLE, false))
        // The first retry after a dropped link is attempt 1 and is marked recoverable.
        assertEquals(1, lost.getIntExtra(Extras.RETRY_ATTEMPT, 0))
        val again = status("connected")
        assertTrue(relay.resumedSessionCount > 0)
        // Resuming keeps the same session id instead of opening a new session.
        assertEquals(first.getIntExtra(Extras.SESSION_ID, 0), again.getIntExtra(Extras.SESSION_ID, -1))
        assertTrue(pingGateway(devices.last()) != null)
        val network = ShadowNetwork.newInstance(100)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setNetworkCapabilities(network, capabilities)
        // This creates a fake network with the INTERNET capability and calls the callback
        // directly, which should count as one migration.
        AetherVpnServiceCreateUnderlyingNetworkCallbackClosure("default", service).onAvailable(network)
        val migrated = await("migration") { it.getStringExtra(Extras.HANDOFF_STATE) == "migrated" }
        assertEquals(1L, migrated.getLongExtra(Extras.MIGRATION_ATTEMPTS, 0))

        service.send(Intent(Actions.SET_ACTIVITY_VISIBLE).putExtra(Extras.ACTIVITY_VISIBLE, false))
        val hidden = await("hidden status") {
            it.action == Broadcasts.STATUS_UPDATE && !it.getBooleanExtra(Extras.ACTIVITY_VISIBLE, true)
        }
        assertEquals("background_idle", hidden.getStringExtra(Extras.TUNNEL_POWER_MODE))
        assertEquals(45_000L, hidden.getLongExtra(Extras.TCP_KEEPALIVE_INTERVAL_MS, 0))
        service.send(Intent(Actions.STOP))
    }

    @Test
    fun appliedLocationReconnectsToItsHost() {
        // The far relay's distinct DNS server shows which relay the new tunnel reached.
        val far = relay(RelaySettings(httpsPort = 0, dns = listOf("10.77.0.53")))
        // The far location's vpnPort points at the second relay.
        val locations = listOf(RelayLocation("near", "Near"), RelayLocation("far", "Far", vpnPort = far.port))
        val near = relay(RelaySettings(httpsPort = 0, locations = locations))
        // Two stand-ins, two identity keys: no pin here.
        val service = start(near, pinned = false)
        status("connected")
        await("location list") { it.action == Broadcasts.LOCATION_LIST_UPDATE }

        service.send(Intent(Actions.APPLY_LOCATION_SELECTION).putExtra(Extras.SELECTED_LOCATION_ID, "far"))
        // Applying a location goes back through "connecting" before it is connected again.
        status("connecting")
        status("connected")
        assertEquals(listOf("10.77.0.53"), devices.last().dnsServers)
        val prefs = app.getSharedPreferences("AetherGatePrefs", 0)
        // The chosen location's port and id are stored, so later connects use them.
        assertEquals(far.port, prefs.getInt("serverPort", 0))
        assertEquals("far", prefs.getString("selectedLocationId", null))
        service.send(Intent(Actions.STOP))
    }
}
