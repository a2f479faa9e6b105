package com.jalnevia.aethergate

import android.os.Looper
import com.jalnevia.aethergate.stubs.AetherRelayStub
import com.jalnevia.aethergate.stubs.RelaySettings
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf

internal fun startRelay(settings: RelaySettings = RelaySettings(httpsPort = 0)) =
    AetherRelayStub(settings).apply { start(); trustForThisJvm() }

internal fun icmpEcho(from: String, to: String, id: Int) = ByteArray(28).also {
    it[0] = 0x45; it[3] = 28; it[8] = 64; it[9] = 1; it[20] = 8; it[27] = id.toByte()
    InetAddress.getByName(from).address.copyInto(it, 12)
    InetAddress.getByName(to).address.copyInto(it, 16)
}

/** Idles the main looper until [value] gives something, failing after [ms]. */
internal fun <T : Any> eventually(what: String, ms: Long = 5_000, value: () -> T?): T {
    val deadline = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}

internal fun waitFor(ms: Long = 5_000, condition: () -> Boolean) = eventually("a condition", ms) { true.takeIf { condition() } }
