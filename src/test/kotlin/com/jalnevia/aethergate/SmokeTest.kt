package com.jalnevia.aethergate

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("AetherGate", activity.getString(R.string.app_name))
        val f = java.io.File(activity.cacheDir, "shared_profiles/x.ovpn").apply { parentFile!!.mkdirs(); writeText("x") }
        val uri = androidx.core.content.FileProvider.getUriForFile(activity, "com.jalnevia.aethergate.fileprovider", f)
        println("URI=" + uri + " sdk=" + android.os.Build.VERSION.SDK_INT)
    }
}
