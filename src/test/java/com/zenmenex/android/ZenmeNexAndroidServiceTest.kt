/*
 * Runs the filter service under Robolectric with a fixed night clock and reads the overlay back
 * from the shadow window manager. Checks that starting goes foreground with one overlay window,
 * that destroying removes it, that a REFRESH start recolours the same view at the new intensity,
 * and that isNight matches day and night in both hemispheres.
 */
package com.zenmenex.android

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The service's package is instrumented, so that its clock is the one that the tests set. */
@Config(instrumentedPackages = ["com.zenmenex.android"])
@RunWith(RobolectricTestRunner::class)
class ZenmeNexAndroidServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /** 2026-01-15 22:00 UTC: night at the default place, Madrid. */
    @Before
    fun atNight() {
        // Set before each test, so the first applyFilter pass sees night and paints a visible
        // tint.
        SystemClock.setCurrentTimeMillis(1_768_514_400_000)
    }

    private fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /**
     * single() also asserts that exactly one overlay exists.
     */
    private fun tintAlpha() = Color.alpha((overlays().single().background as ColorDrawable).color)

    private fun setIntensity(level: Int) = app.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
        .edit().putInt(MainActivity.KEY_INTENSITY, level).commit()

    @Test
    fun startGoesForegroundAndLaysTheOverlay() {
        // startCommand runs onStartCommand at once, and its first recheck pass has laid the
        // overlay before this returns.
        val service = Robolectric.buildService(ZenmeNexAndroidService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(R.drawable.ic_salud_visual, notification.smallIcon.resId)
        val params = overlays().single().layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)
        assertTrue(tintAlpha() > 0)
    }

    @Test
    fun stopRemovesTheOverlay() {
        val controller = Robolectric.buildService(ZenmeNexAndroidService::class.java).create().startCommand(0, 1)
        assertEquals(1, overlays().size)
        controller.destroy()
        assertEquals(0, overlays().size)
    }

    @Test
    fun refreshTakesTheNewIntensityOnTheSameOverlay() {
        setIntensity(1)
        val controller = Robolectric.buildService(ZenmeNexAndroidService::class.java).create().startCommand(0, 1)
        val overlay = overlays().single()
        val soft = tintAlpha()
        setIntensity(3)
        // The action only names the intent; each start re-reads the preferences anyway.
        controller.withIntent(Intent("com.zenmenex.android.action.REFRESH")).startCommand(0, 2)
        assertSame(overlay, overlays().single())
        // Level 1 gives alpha 0x30 (48) and level 3 gives 0x90 (144).
        assertTrue(tintAlpha() > soft)
    }

    @Test
    fun theFilterIsOnOnlyWhileTheSunIsDown() {
        // 2026-06-21 at 12:00 and 23:00 UTC, in Madrid and in Sydney.
        val noon = 1_782_043_200_000
        // Eleven hours after noon.
        val late = noon + 11 * 3_600_000
        assertFalse(ZenmeNexAndroidService.isNight(40.4168, -3.7038, noon))
        assertTrue(ZenmeNexAndroidService.isNight(40.4168, -3.7038, late))
        // Sydney lies about ten hours east, so it is night there when it is noon in Madrid, and
        // day there at the later instant.
        assertTrue(ZenmeNexAndroidService.isNight(-33.8688, 151.2093, noon))
        assertFalse(ZenmeNexAndroidService.isNight(-33.8688, 151.2093, late))
    }
}
