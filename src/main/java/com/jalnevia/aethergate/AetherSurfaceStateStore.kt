/*
 * Keeps the VPN state shown by the home-screen widgets and the quick settings tile in one private
 * SharedPreferences file, and writes the chosen location into a second file, CONNECTION_PREFS.
 * Each update method saves its keys with an asynchronous apply and then calls refreshSurfaces.
 * That either runs the test hook or asks both widget providers and the tile to redraw, and the
 * surfaces read everything back through snapshot. updateStatus and updateStats skip work that
 * would not change what is shown; updateStats does this with in-memory throttle fields that last
 * only as long as the process. Location choices are parsed from a stored JSON string and ranked,
 * and they can be cycled through and persisted to both files.
 */
package com.jalnevia.aethergate

import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.service.quicksettings.TileService
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object AetherSurfaceStateStore {
    private const val PREFS = "AetherGateSurfaceState"
    private const val CONNECTION_PREFS = "AetherGatePrefs"
    private const val STATS_SURFACE_REFRESH_INTERVAL_MS = 30_000L
    /**
     * Throttle state for updateStats, kept only in memory, so the first call in a new process
     * always writes and refreshes.
     */
    private var lastStatsSurfaceRefreshAt = 0L
    private var lastStatsSurfaceSignature = ""
    private const val KEY_SIGNED_IN = "signedIn"
    private const val KEY_STATUS = "status"
    private const val KEY_HEALTH_STATE = "healthState"
    private const val KEY_HANDOFF_STATE = "handoffState"
    private const val KEY_UNDERLYING_TRANSPORT = "underlyingTransport"
    private const val KEY_LAST_HANDOFF_LATENCY_MS = "lastHandoffLatencyMs"
    private const val KEY_MODE_LABEL = "modeLabel"
    private const val KEY_ACCOUNT_NAME = "accountName"
    private const val KEY_LOCATION_LABEL = "locationLabel"
    private const val KEY_SELECTED_LOCATION_ID = "selectedLocationId"
    private const val KEY_SESSION_LABEL = "sessionLabel"
    private const val KEY_DOWNLOADS_LABEL = "downloadsLabel"
    private const val KEY_RX_SPEED = "rxSpeed"
    private const val KEY_TX_SPEED = "txSpeed"
    private const val KEY_SHARE_COUNT = "shareCount"
    private const val KEY_SHOW_WORLD = "showWorld"
    private const val KEY_SELECTED_CELL_ID = "selectedCellId"
    private const val KEY_SELECTED_RESIDENCY_CLASS = "selectedResidencyClass"
    private const val KEY_ACTIVE_LOCATION_COUNT = "activeLocationCount"
    private const val KEY_SESSION_MANAGER = "sessionManagerAvailable"
    private const val KEY_LOCATIONS_JSON = "locationsJson"
    /**
     * The widget id is appended to this prefix, so widget 7 is stored under widgetCategory.7;
     * hasKeyguardWidget finds these keys by scanning for the prefix.
     */
    private const val KEY_WIDGET_CATEGORY_PREFIX = "widgetCategory."

    /**
     * When set, refreshSurfaces calls this instead of the widgets and the tile; resetForTests
     * clears it.
     */
    internal var surfaceRefreshHook: ((Context) -> Unit)? = null
    /**
     * Clock read by updateStats for throttling; it can be replaced so elapsed time is controlled.
     */
    internal var nowProvider: () -> Long = { System.currentTimeMillis() }

    fun updateStatus(
        context: Context,
        status: String,
        healthState: String,
        locationLabel: String? = null,
        handoffState: String? = null,
        underlyingTransport: String? = null,
        lastHandoffLatencyMs: Long? = null,
    ) {
        val prefs = prefs(context)
        // Returns early when nothing shown would change. Status and health must match, while an
        // optional argument that is null, or blank for strings, counts as matching, so it cannot
        // force a write on its own.
        if (prefs.getString(KEY_STATUS, "") == status &&
            prefs.getString(KEY_HEALTH_STATE, "") == healthState &&
            (handoffState.isNullOrBlank() || prefs.getString(KEY_HANDOFF_STATE, "") == handoffState) &&
            (underlyingTransport.isNullOrBlank() || prefs.getString(KEY_UNDERLYING_TRANSPORT, "") == underlyingTransport) &&
            (lastHandoffLatencyMs == null || prefs.getLong(KEY_LAST_HANDOFF_LATENCY_MS, -1L) == lastHandoffLatencyMs) &&
            (locationLabel.isNullOrBlank() || prefs.getString(KEY_LOCATION_LABEL, "") == locationLabel)
        ) {
            return
        }
        prefs.edit()
            .putString(KEY_STATUS, status)
            .putString(KEY_HEALTH_STATE, healthState)
            .apply {
                // A null argument leaves the stored value as it was. A blank but non-null handoff
                // or transport string is still written, but a blank location label is not.
                if (handoffState != null) putString(KEY_HANDOFF_STATE, handoffState)
                if (underlyingTransport != null) putString(KEY_UNDERLYING_TRANSPORT, underlyingTransport)
                if (lastHandoffLatencyMs != null) putLong(KEY_LAST_HANDOFF_LATENCY_MS, lastHandoffLatencyMs)
                if (!locationLabel.isNullOrBlank()) putString(KEY_LOCATION_LABEL, locationLabel)
            }
            .apply()
        // Runs only after a real change, so repeating an identical status does not redraw the
        // surfaces.
        refreshSurfaces(context)
    }

    fun updateStats(context: Context, rxSpeed: Long, txSpeed: Long, forceRefresh: Boolean = false) {
        val now = nowProvider()
        // Example: rx 200000 B/s lies between 131072 and 1048575 and buckets to 3, and tx 0
        // buckets to 0, giving "3:0". A later rx of 250000 also buckets to 3, so it is throttled.
        val signature = "${speedBucket(rxSpeed)}:${speedBucket(txSpeed)}"
        // Skips only when not forced, the signature is unchanged and fewer than 30 s have passed
        // since the last refresh. A new bucket or the interval running out lets the call through.
        if (!forceRefresh &&
            signature == lastStatsSurfaceSignature &&
            now - lastStatsSurfaceRefreshAt < STATS_SURFACE_REFRESH_INTERVAL_MS
        ) {
            return
        }
        // Raw speeds are stored, not buckets, and only on calls that pass the throttle, so stored
        // values can lag the real rate by up to 30 s.
        prefs(context).edit()
            .putLong(KEY_RX_SPEED, rxSpeed)
            .putLong(KEY_TX_SPEED, txSpeed)
            .apply()
        lastStatsSurfaceSignature = signature
        lastStatsSurfaceRefreshAt = now
        refreshSurfaces(context)
    }

    fun updatePortalState(
        context: Context,
        payload: JSONObject,
    ) {
        // ifBlank applies the default both when the key is missing and when it holds a blank
        // string.
        val tierLabel = payload.optString("tier_label", "Private VPN").ifBlank { "Private VPN" }
        val username = payload.optString("username", "AetherOpen").ifBlank { "AetherOpen" }
        val downloads = payload.optJSONObject("downloads") ?: JSONObject()
        val renderedPortal = payload.optJSONObject("rendered_portal")
        val androidPortal = renderedPortal?.optJSONObject("android")
        val selectedCellId = payload.optString("selected_cell_id", "global").ifBlank { "global" }
        val selectedResidencyClass = payload.optString("selected_residency_class", "global").ifBlank { "global" }
        val sessionManagerAvailable = payload.optBoolean("session_manager_available", false)
        // The tier is compared case-insensitively. Any tier other than aetheropen counts as signed
        // in, and a missing tier defaults to aetheropen, so it counts as signed out.
        val signedIn = payload.optString("tier", "aetheropen").lowercase(Locale.US) != "aetheropen"
        val shareCount = payload.optJSONArray("session_shares")?.length() ?: 0
        // Prefers the portal's download_labels, trimmed and without blanks. If they are absent or
        // all blank, the list is built from the downloads flags: openvpn and android default on,
        // windows and linux default off. An empty downloads object gives Aether, OpenVPN, Android.
        val downloadItems = androidPortal
            ?.optJSONArray("download_labels")
            ?.let { array -> buildList { for (index in 0 until array.length()) add(array.optString(index, "")) } }
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            ?.ifEmpty { null }
            ?: buildList {
                add("Aether")
                if (downloads.optBoolean("openvpn", true)) add("OpenVPN")
                if (downloads.optBoolean("android", true)) add("Android")
                if (downloads.optBoolean("windows", false)) add("Windows")
                if (downloads.optBoolean("linux", false)) add("Linux")
            }.ifEmpty { listOf("Aether", "Android") }
        // The first matching branch wins, so the session manager outranks sign-in. For example, an
        // available manager with 2 shares gives "Shared access (2)".
        val sessionLabel = when {
            sessionManagerAvailable && shareCount > 0 -> "Shared access ($shareCount)"
            sessionManagerAvailable -> "Shared access"
            signedIn -> "Dashboard"
            else -> "Open app"
        }

        prefs(context).edit()
            .putString(KEY_MODE_LABEL, tierLabel)
            .putString(KEY_ACCOUNT_NAME, username)
            .putString(KEY_SESSION_LABEL, sessionLabel)
            .putString(
                KEY_DOWNLOADS_LABEL,
                androidPortal?.optString("downloads_summary", "").orEmpty().ifBlank {
                    downloadItems.joinToString(", ")
                },
            )
            .putString(KEY_SELECTED_CELL_ID, selectedCellId)
            .putString(KEY_SELECTED_RESIDENCY_CLASS, selectedResidencyClass)
            .putBoolean(KEY_SESSION_MANAGER, sessionManagerAvailable)
            .putBoolean(KEY_SIGNED_IN, signedIn)
            .putInt(KEY_SHARE_COUNT, shareCount)
            .apply()
        refreshSurfaces(context)
    }

    fun updateLocationState(
        context: Context,
        selectedLocationId: String,
        selectedLocationName: String,
        selectedCellId: String = "global",
        selectedResidencyClass: String = "global",
        activeLocationCount: Int,
        locationsJson: String? = null,
    ) {
        // Blank arguments fall back to fixed defaults. showWorld becomes true only when more than
        // one location is active.
        prefs(context).edit()
            .putString(KEY_SELECTED_LOCATION_ID, selectedLocationId.ifBlank { "primary" })
            .putString(KEY_LOCATION_LABEL, selectedLocationName.ifBlank { "AetherGate" })
            .putString(KEY_SELECTED_CELL_ID, selectedCellId.ifBlank { "global" })
            .putString(KEY_SELECTED_RESIDENCY_CLASS, selectedResidencyClass.ifBlank { "global" })
            .putInt(KEY_ACTIVE_LOCATION_COUNT, activeLocationCount)
            .putBoolean(KEY_SHOW_WORLD, activeLocationCount > 1)
            .apply {
                // A null or blank locationsJson keeps the stored list, so callers that pass none,
                // such as persistLocationChoice, do not erase the choices.
                if (!locationsJson.isNullOrBlank()) {
                    putString(KEY_LOCATIONS_JSON, locationsJson)
                }
            }
            .apply()
        refreshSurfaces(context)
    }

    fun rememberWidgetCategory(context: Context, appWidgetId: Int, category: Int) {
        prefs(context).edit().putInt(KEY_WIDGET_CATEGORY_PREFIX + appWidgetId, category).apply()
    }

    fun forgetWidget(context: Context, appWidgetId: Int) {
        prefs(context).edit().remove(KEY_WIDGET_CATEGORY_PREFIX + appWidgetId).apply()
    }

    /**
     * A widget with no remembered category counts as a home-screen widget, so only an explicitly
     * stored keyguard category returns true.
     */
    fun isKeyguardWidget(context: Context, appWidgetId: Int): Boolean {
        return prefs(context).getInt(
            KEY_WIDGET_CATEGORY_PREFIX + appWidgetId,
            AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN,
        ) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD
    }

    fun hasKeyguardWidget(context: Context): Boolean {
        // Scans every key in the state file and compares each stored widget category with the
        // keyguard constant.
        return prefs(context).all.any { (key, value) ->
            key.startsWith(KEY_WIDGET_CATEGORY_PREFIX) &&
                value == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD
        }
    }

    fun locationChoices(context: Context): List<AetherLocationChoice> {
        // Returns an empty list for missing or blank JSON, for a payload without a locations
        // array, and for any exception while parsing; array entries that are not objects are
        // skipped.
        val raw = prefs(context).getString(KEY_LOCATIONS_JSON, "") ?: ""
        if (raw.isBlank()) return emptyList()

        return try {
            val payload = JSONObject(raw)
            val locations = payload.optJSONArray("locations") ?: return emptyList()
            val choices = mutableListOf<AetherLocationChoice>()

            for (index in 0 until locations.length()) {
                val location = locations.optJSONObject(index) ?: continue
                // Missing fields take defaults. The residency class falls back to region, and the
                // jurisdiction label falls back to display name, before each uses its fixed
                // default.
                choices += AetherLocationChoice(
                    locationId = location.optString("location_id", "primary"),
                    displayName = location.optString("display_name", "AetherGate"),
                    region = location.optString("region", "global"),
                    cellId = location.optString("cell_id", "global"),
                    residencyClass = location.optString("residency_class", location.optString("region", "global")),
                    jurisdictionLabel = location.optString("jurisdiction_label", location.optString("display_name", "AetherGate")),
                    operatorLabel = location.optString("operator_label", "AetherGate"),
                    publicHost = location.optString("public_host", "vpn.gateway.example"),
                    vpnPort = location.optInt("vpn_port", 51821),
                    status = location.optString("status", "available"),
                    loadPercent = location.optInt("load_percent", 0),
                    selectionPolicy = location.optString("selection_policy", "public"),
                    transportCapabilities = buildSet {
                        // Transport names are trimmed, lowercased and deduplicated by the set, so
                        // [" UDP", "udp", ""] gives {udp}.
                        val transports = location.optJSONArray("transport_capabilities")
                        if (transports != null) {
                            for (transportIndex in 0 until transports.length()) {
                                val value = transports.optString(transportIndex, "")
                                    .trim()
                                    .lowercase(Locale.US)
                                if (value.isNotBlank()) add(value)
                            }
                        }
                    },
                )
            }

            // The list comes back ranked by rankedForSelection, not in JSON order.
            choices.rankedForSelection()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun nextLocationChoice(context: Context): AetherLocationChoice? {
        // Only selectable choices are cycled, in ranked order, and the list wraps around. With
        // three choices and the stored selection at index 2, the next is index 0.
        val choices = locationChoices(context).filter { it.isSelectable() }
        if (choices.isEmpty()) return null

        val selectedId = prefs(context).getString(KEY_SELECTED_LOCATION_ID, "primary") ?: "primary"
        val currentIndex = choices.indexOfFirst { it.locationId == selectedId }
        // A stored id that is missing from the list, or is not selectable, starts over at the
        // best-ranked choice.
        if (currentIndex < 0) return choices.first()
        return choices[(currentIndex + 1) % choices.size]
    }

    fun cycleToNextLocation(context: Context): AetherLocationChoice? {
        // Returns null and writes nothing when no choice is selectable.
        val nextChoice = nextLocationChoice(context) ?: return null
        persistLocationChoice(context, nextChoice)
        return nextChoice
    }

    fun persistLocationChoice(context: Context, choice: AetherLocationChoice) {
        // Writes the connection file under its own key names; the state file is updated separately
        // below.
        connectionPrefs(context)
            .edit()
            .putString("selectedLocationId", choice.locationId)
            .putString("selectedLocationName", choice.displayName)
            .putString("selectedCellId", choice.cellId)
            .putString("selectedResidencyClass", choice.residencyClass)
            .putString("serverHost", choice.publicHost)
            .putInt("serverPort", choice.vpnPort)
            .apply()

        // The count is recomputed from the stored JSON. maxOf keeps it at least 1, so a choice
        // persisted when nothing is selectable still shows one location, with showWorld false.
        val availableCount = locationChoices(context).count { it.isSelectable() }
        // No locationsJson is passed, so the stored list is kept; this call also triggers the
        // surface refresh.
        updateLocationState(
            context = context,
            selectedLocationId = choice.locationId,
            selectedLocationName = choice.displayName,
            selectedCellId = choice.cellId,
            selectedResidencyClass = choice.residencyClass,
            activeLocationCount = maxOf(1, availableCount),
        )
    }

    fun snapshot(context: Context): AetherSurfaceSnapshot {
        val prefs = prefs(context)
        val healthState = prefs.getString(KEY_HEALTH_STATE, "disconnected") ?: ""
        val handoffState = prefs.getString(KEY_HANDOFF_STATE, "stable") ?: ""
        val underlyingTransport = prefs.getString(KEY_UNDERLYING_TRANSPORT, "unknown") ?: ""
        val lastHandoffLatencyMs = prefs.getLong(KEY_LAST_HANDOFF_LATENCY_MS, 0L)
        // Only the exact "connected" state counts as connected, and only the four listed states
        // count as busy. Any other value, such as "disconnected", is neither.
        val connected = healthState == "connected"
        val busy = healthState in setOf("connecting", "reconnecting", "degraded", "authenticating")
        val rxSpeed = prefs.getLong(KEY_RX_SPEED, 0L)
        val txSpeed = prefs.getLong(KEY_TX_SPEED, 0L)
        // When no count was stored, activeLocationCount falls back to 2 if showWorld is set and
        // otherwise to 1.
        return AetherSurfaceSnapshot(
            status = prefs.getString(KEY_STATUS, "Ready when you are") ?: "",
            healthState = healthState,
            handoffState = handoffState,
            underlyingTransport = underlyingTransport,
            lastHandoffLatencyMs = lastHandoffLatencyMs,
            modeLabel = prefs.getString(KEY_MODE_LABEL, "AetherOpen") ?: "",
            locationLabel = prefs.getString(KEY_LOCATION_LABEL, "AetherGate") ?: "",
            selectedLocationId = prefs.getString(KEY_SELECTED_LOCATION_ID, "primary") ?: "",
            selectedCellId = prefs.getString(KEY_SELECTED_CELL_ID, "global") ?: "",
            residencyClass = prefs.getString(KEY_SELECTED_RESIDENCY_CLASS, "global") ?: "",
            activeLocationCount = prefs.getInt(
                KEY_ACTIVE_LOCATION_COUNT,
                if (prefs.getBoolean(KEY_SHOW_WORLD, false)) 2 else 1,
            ),
            speedLine = "Down ${formatSpeed(rxSpeed)}  Up ${formatSpeed(txSpeed)}",
            detailLine = buildString {
                // Example: label Home, cell global and residency eu, with showWorld set and 3
                // active locations, gives "Home - global / eu - 3 locations ready". Without
                // showWorld, the text ends after the residency class.
                append(prefs.getString(KEY_LOCATION_LABEL, "AetherGate") ?: "")
                append(" - ")
                append(prefs.getString(KEY_SELECTED_CELL_ID, "global") ?: "")
                append(" / ")
                append(prefs.getString(KEY_SELECTED_RESIDENCY_CLASS, "global") ?: "")
                if (prefs.getBoolean(KEY_SHOW_WORLD, false)) {
                    append(" - ")
                    append(prefs.getInt(KEY_ACTIVE_LOCATION_COUNT, 2))
                    append(" locations ready")
                }
            },
            sessionLabel = prefs.getString(KEY_SESSION_LABEL, "Dashboard") ?: "",
            downloadsLabel = prefs.getString(KEY_DOWNLOADS_LABEL, "OpenVPN, Android") ?: "",
            sessionManagerAvailable = prefs.getBoolean(KEY_SESSION_MANAGER, false),
            signedIn = prefs.getBoolean(KEY_SIGNED_IN, false),
            showWorld = prefs.getBoolean(KEY_SHOW_WORLD, false),
            isConnected = connected,
            isBusy = busy,
            hasKeyguardWidget = hasKeyguardWidget(context),
        )
    }

    fun refreshSystemSurfaces(context: Context) {
        // Lets callers force a redraw without changing any stored state.
        refreshSurfaces(context)
    }

    internal fun formatSpeed(bytesPerSec: Long): String {
        // The unit switches at 1048576 B/s: 1572864 gives "1.5 MB/s", 1500 gives "1 KB/s" and 300
        // gives "0 KB/s".
        return if (bytesPerSec >= 1048576) {
            "%.1f MB/s".format(Locale.US, bytesPerSec / 1048576.0)
        } else {
            "%.0f KB/s".format(Locale.US, bytesPerSec / 1024.0)
        }
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun connectionPrefs(context: Context) = context.getSharedPreferences(CONNECTION_PREFS, Context.MODE_PRIVATE)

    /**
     * Available choices come first, then higher selection priority, then lower load as the
     * tie-breaker.
     */
    private fun List<AetherLocationChoice>.rankedForSelection(): List<AetherLocationChoice> =
        sortedWith(
            compareByDescending<AetherLocationChoice> { it.availabilityRank() }
                .thenByDescending { it.selectionPriority() }
                .thenBy { it.loadPercent }
        )

    // Coarse speed buckets so small fluctuations don't trigger a surface refresh.
    private fun speedBucket(bytesPerSecond: Long): Long {
        // Negative rates are treated as zero.
        val sanitized = bytesPerSecond.coerceAtLeast(0L)
        return when {
            sanitized == 0L -> 0L
            // Steps are 16384 B below 131072, 65536 B below 1048576 and 262144 B above, so 100000
            // gives 6 and 2000000 gives 7.
            sanitized < 131_072L -> sanitized / 16_384L
            sanitized < 1_048_576L -> sanitized / 65_536L
            else -> sanitized / 262_144L
        }
    }

    private fun refreshSurfaces(context: Context) {
        // The return leaves refreshSurfaces, so with a hook set neither the widgets nor the tile
        // are touched.
        surfaceRefreshHook?.let {
            it(context)
            return
        }
        // Both widget providers redraw first, and then the system is asked to bind the tile
        // service so the tile can update itself.
        AetherGateWidgetProvider.refreshAll(context)
        AetherGateServerWidgetProvider.refreshAll(context)
        TileService.requestListeningState(
            context,
            ComponentName(context, AetherQuickSettingsTileService::class.java),
        )
    }

    internal fun resetForTests() {
        // An empty signature never equals a real "rx:tx" signature, so after a reset the next
        // updateStats call always writes and refreshes.
        lastStatsSurfaceRefreshAt = 0L
        lastStatsSurfaceSignature = ""
        nowProvider = { System.currentTimeMillis() }
        surfaceRefreshHook = null
    }
}
