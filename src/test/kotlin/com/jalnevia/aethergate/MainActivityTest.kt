package com.jalnevia.aethergate

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.jalnevia.aethergate.AetherGateAndroidContract.Broadcasts
import com.jalnevia.aethergate.AetherGateAndroidContract.Extras
import com.jalnevia.aethergate.stubs.AetherRelayStub
import com.jalnevia.aethergate.stubs.RelaySettings
import java.io.File
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("AetherGatePrefs", 0)
    private var relay: AetherRelayStub? = null

    @Before
    fun setUp() {
        // Store updates in these tests skip the surface refresh.
        AetherSurfaceStateStore.surfaceRefreshHook = {}
        // A null prepare result means VPN consent is already granted, so a connect goes straight
        // to starting the service.
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun tearDown() {
        relay?.stop()
        AetherSurfaceStateStore.resetForTests()
    }

    private fun startRelay() = AetherRelayStub().also { relay = it; it.start(); it.trustForThisJvm() }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun MainActivity.clickConnect() = findViewById<Button>(R.id.connect_button)!!.performClick()

    /**
     * The service starts only after the key fetch finishes, so the test polls for it.
     */
    private fun startedService() = eventually("the service start") { shadowOf(app).nextStartedService }

    @Test
    fun connectFetchesIdentityKeyOverHttpsAndStartsService() {
        val relay = startRelay()
        prefs.edit().putString("serverHost", "127.0.0.1").putInt("serverPort", relay.port)
            .putString("username", "demo").putString("password", "demo-pass").commit()
        launch().clickConnect()

        val started = startedService()
        assertEquals(AetherVpnService::class.java.name, started.component!!.className)
        // A plain connect uses no action. The key fetched over HTTPS is passed on trimmed and
        // pinned.
        assertNull(started.action)
        assertEquals("127.0.0.1", started.getStringExtra(Extras.HOST))
        assertEquals(relay.port, started.getIntExtra(Extras.PORT, 0))
        assertEquals("demo", started.getStringExtra(Extras.USER))
        assertEquals("demo-pass", started.getStringExtra(Extras.PASS))
        assertEquals(relay.identityPublicKeyPem.trim(), started.getStringExtra(Extras.SERVER_KEY))
        assertFalse(started.getBooleanExtra(Extras.ALLOW_UNPINNED_IDENTITY, true))
    }

    @Test
    fun connectRefusesEmptyHostAndShowsFailedKeyFetch() {
        val activity = launch()
        activity.clickConnect()
        // An empty host shows a toast and starts nothing.
        assertEquals(activity.getString(R.string.host_required), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)

        prefs.edit().putString("serverHost", "127.0.0.1").commit()
        activity.identityKeyFetcher = { _, _ -> IdentityKeyFetcher.FetchResult(error = "refused") }
        activity.clickConnect()
        // A failed fetch shows the error dialog and then the settings dialog, in that order.
        val (error, settings) = eventually("the error and settings dialogs") {
            ShadowDialog.getShownDialogs().takeIf { it.size == 2 }?.map { it as AlertDialog }
        }
        assertTrue(shadowOf(error).message.startsWith("Failed to fetch Server Identity Key from 127.0.0.1."))
        assertEquals(activity.getString(R.string.settings), shadowOf(settings).title)
        assertEquals("Key Fetch Failed", activity.findViewById<TextView>(R.id.status_text)!!.text)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun shareLinkImportsSettingsAndConnects() {
        val relay = startRelay()
        relay.shares["s1"] = AetherRelayStub.RelayShare(
            "s1", "demo", "Family", "share-s1", "share-pass", System.currentTimeMillis() + 3_600_000
        )
        // The link carries no port. The stored port still ends up as the relay's port.
        val link = Uri.parse("https://127.0.0.1/control/api/mobile/session-share/s1")
        launch(Intent(Intent.ACTION_VIEW, link))

        val dialog = eventually("the import dialog") {
            ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
        }
        assertTrue(shadowOf(dialog).message.contains("Family"))
        // The import is confirmed while a connected status is showing, and the service is still
        // started with the share's credentials.
        app.sendBroadcast(Intent(Broadcasts.STATUS_UPDATE).setPackage(app.packageName).putExtra(Extras.STATE, "connected"))
        shadowOf(Looper.getMainLooper()).idle()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("127.0.0.1", prefs.getString("serverHost", null))
        assertEquals(relay.port, prefs.getInt("serverPort", 0))
        assertEquals("share-s1", prefs.getString("username", null))
        assertEquals("share-pass", prefs.getString("password", null))
        assertEquals(relay.identityPublicKeyPem, prefs.getString("serverKey", null))
        assertEquals("share-s1", startedService().getStringExtra(Extras.USER))
    }

    @Test
    fun locationPickerRanksAvailabilityThenScoreThenName() {
        fun location(id: String, name: String, status: String, load: Int) = JSONObject()
            .put("location_id", id).put("display_name", name).put("status", status)
            .put("load_percent", load).put("public_host", "$id.example").put("vpn_port", 4000 + load)
        val locations = JSONArray()
            .put(location("off", "Offline", "offline", 0))
            .put(location("busy", "Busy", "available", 90))
            .put(location("b", "beta", "available", 10))
            .put(location("a", "Alpha", "available", 10))
        AetherSurfaceStateStore.updateLocationState(
            app, "b", "beta", activeLocationCount = 3,
            locationsJson = JSONObject().put("locations", locations).toString(),
        )
        // LAUNCH_SHOW_WORLD opens the picker at launch.
        launch(Intent(app, MainActivity::class.java).putExtra(Extras.LAUNCH_SHOW_WORLD, true))

        val picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        val names = picker.items.map { it.toString().substringBefore(" (") }
        // Available entries come before offline ones. Load 10 comes before 90, and equal loads are
        // ordered by name.
        assertEquals(listOf("Alpha", "beta", "Busy", "Offline"), names)
        // The index refers to the ranked list, so 2 is Busy, not the JSON entry at index 2.
        picker.clickOnItem(2)
        assertEquals("busy", prefs.getString("selectedLocationId", null))
        assertEquals("busy.example", prefs.getString("serverHost", null))
        assertEquals(4090, prefs.getInt("serverPort", 0))
    }

    @Test
    fun downloadsDialogSharesOpenVpnProfile() {
        val relay = startRelay()
        prefs.edit().putString("serverHost", "127.0.0.1").putString("username", "demo").commit()
        launch(Intent(app, MainActivity::class.java).putExtra(Extras.LAUNCH_SHOW_DOWNLOADS, true))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val chooser = eventually("the share chooser") { shadowOf(app).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared file sits under the cache directory and is exposed through the FileProvider.
        assertEquals("content://com.jalnevia.aethergate.fileprovider/shared_profiles/AetherGate.ovpn", uri.toString())
        assertEquals(
            URL(relay.openVpnProfileUrl("demo", "primary")).readText(),
            File(app.cacheDir, uri.path!!).readText(),
        )
    }

    @Test
    fun accountAndNoticeBroadcastsShowOnScreen() {
        val activity = launch()
        AetherSurfaceStateStore.updatePortalState(app, JSONObject(RelaySettings().portal).put("username", "demo"))
        app.sendBroadcast(Intent(Broadcasts.ACCOUNT_STATE_UPDATE).setPackage(app.packageName)
            .putExtra(Extras.ACCOUNT_USERNAME, "demo"))
        val (title, apk) = "AetherGate 5 is available" to "https://127.0.0.1/downloads/aethergate-5.apk"
        app.sendBroadcast(Intent(Broadcasts.UPDATE_NOTICE).setPackage(app.packageName)
            .putExtra(Extras.NOTICE_TITLE, title).putExtra(Extras.NOTICE_DOWNLOAD_URL, apk))
        shadowOf(Looper.getMainLooper()).idle()

        // The username joins the tier label, and the downloads line lists what the portal defaults
        // allow.
        assertEquals(
            "demo · Aether Pro\nDownloads: Aether, OpenVPN, Android, Linux",
            activity.findViewById<TextView>(R.id.account_text)!!.text.toString(),
        )
        val notice = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(title, shadowOf(notice).title)
        // The positive button opens the download URL with ACTION_VIEW.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val view = eventually("the download link") { shadowOf(app).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(apk, view.dataString)
    }
}
