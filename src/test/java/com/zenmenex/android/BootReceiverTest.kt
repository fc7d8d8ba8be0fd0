/*
 * Sends broadcasts to the app under Robolectric and checks that the filter service starts only
 * after boot, with the overlay permission granted and a non-blank licence key stored.
 */
package com.zenmenex.android

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun startedOn(action: String): Intent? {
        app.sendBroadcast(Intent(action))
        shadowOf(app.mainLooper).idle()
        // Yields null when the broadcast started no service.
        return shadowOf(app).nextStartedService
    }

    @Test
    fun bootRestartsTheFilterOnlyWithThePermissionAndAStoredKey() {
        LicenseService.saveLicenseKey(app, "SV-AAAAA-BBBBB-CCCCC-DDDDD")
        // A stored key alone is not enough without the overlay permission.
        assertNull(startedOn(Intent.ACTION_BOOT_COMPLETED))
        ShadowSettings.setCanDrawOverlays(true)
        // With the permission granted, a package-replaced broadcast still starts nothing.
        assertNull(startedOn(Intent.ACTION_MY_PACKAGE_REPLACED))
        val service = startedOn(Intent.ACTION_BOOT_COMPLETED)!!
        assertEquals(ZenmeNexAndroidService::class.java.name, service.component!!.className)
        // A key of only a space counts as no key.
        LicenseService.saveLicenseKey(app, " ")
        assertNull(startedOn(Intent.ACTION_BOOT_COMPLETED))
    }
}
