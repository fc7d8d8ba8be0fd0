/*
 * Launches the main screen under Robolectric and checks how it gates the filter behind a licence.
 * Covers the automatic and manual opening of activation, the saving of location from fields or by
 * IP, clearing a stored key the server refuses, and the overlay permission button. Started
 * activities are drained with started() before each click, so single() and last() see only what
 * that click caused.
 */
package com.zenmenex.android

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file the service reads, so assertions see exactly what the activity
     * stored.
     */
    private val prefs = app.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
    private val activation = ComponentName(app, LicenseActivationActivity::class.java)

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun Activity.status() = findViewById<TextView>(R.id.txtStatus).text.toString()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun openingLocksTheFilterAndOpensActivationWithoutAKey() {
        val activity = launch()
        // Without a stored key, all five filter controls stay disabled.
        for (id in listOf(R.id.btnIniciar, R.id.btnDetener, R.id.btnSuave, R.id.btnMedia, R.id.btnFuerte)) {
            assertFalse(activity.findViewById<View>(id).isEnabled)
        }
        assertEquals(activation, activity.started().first().component)
    }

    @Test
    fun savingStoresTheFieldsAndTheDefaultForText() {
        val activity = launch()
        activity.findViewById<EditText>(R.id.edtLat).setText("41.5")
        // Text that is not a number falls back to the default longitude -3.7038 instead of
        // failing.
        activity.findViewById<EditText>(R.id.edtLon).setText("oeste")
        activity.click(R.id.btnGuardarUbicacion)
        assertEquals(41.5f, prefs.getFloat(MainActivity.KEY_LAT, 0f))
        assertEquals(-3.7038f, prefs.getFloat(MainActivity.KEY_LON, 0f))
    }

    @Test
    fun updatingByIpStoresAndShowsThePlaceOfThisAddress() {
        val activity = launch()
        activity.click(R.id.btnActualizarPorIp)
        // The lookup answers later, so the test polls; it expects the place that the IP service
        // reports for the test host's address.
        waitUntil { activity.status().startsWith("Ubicacion por IP actualizada") }
        assertEquals(41.3874f, prefs.getFloat(MainActivity.KEY_LAT, 0f))
        assertEquals("2.1686", activity.findViewById<EditText>(R.id.edtLon).text.toString())
    }

    @Test
    fun updatingByIpShowsTheErrorAndKeepsThePlace() {
        val activity = launch()
        // withoutAnswer sends HTTPS to a dead proxy, so the lookup fails and nothing is saved.
        withoutAnswer {
            activity.click(R.id.btnActualizarPorIp)
            waitUntil { activity.status().startsWith("Error al obtener ubicacion por IP") }
        }
        assertFalse(prefs.contains(MainActivity.KEY_LAT))
    }

    @Test
    fun activationOpensFromItsButtonAndCancellingSaysThereIsNoLicence() {
        val activity = launch()
        // Drains the activation start made at launch, so single() below sees only the button's
        // start.
        activity.started()
        activity.click(R.id.btnComprarLicencia)
        val request = activity.started().single()
        assertEquals(activation, request.component)
        // Acts as the activation screen returning cancelled.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertEquals("Sin licencia activa. Activa o compra una para usar el filtro.", activity.status())
    }

    @Test
    fun aStoredKeyThatTheServerRefusesIsClearedAndActivationReopens() {
        // A key already stored before launch makes the screen validate it with the server rather
        // than open activation straight away.
        LicenseService.saveLicenseKey(app, "SV-AAAAA-BBBBB-CCCCC-DDDDD")
        val activity = launch()
        waitUntil { activity.status() == "La licencia guardada ya no es válida. Vuelve a activar." }
        assertNull(LicenseService.storedLicenseKey(app))
        assertEquals(activation, activity.started().last().component)
    }

    @Test
    fun overlayPermissionOpensTheSystemScreenOrSaysItIsGranted() {
        val activity = launch()
        activity.started()
        activity.click(R.id.btnPermisoOverlay)
        val intent = activity.started().single()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        // The package URI points the settings screen at this app.
        assertEquals("package:com.zenmenex.android", intent.dataString)
        ShadowSettings.setCanDrawOverlays(true)
        activity.click(R.id.btnPermisoOverlay)
        assertEquals("Permiso overlay ya concedido.", activity.status())
    }

    @Test
    fun startingAndIntensityAskForALicenceFirst() {
        // The permission is granted, so only the missing licence blocks these buttons.
        ShadowSettings.setCanDrawOverlays(true)
        val activity = launch()
        for (id in listOf(R.id.btnIniciar, R.id.btnFuerte)) {
            activity.started()
            activity.click(id)
            assertEquals("Activa la licencia para usar el filtro.", activity.status())
            assertEquals(activation, activity.started().single().component)
        }
        // The refused intensity click stores no level and starts no service.
        assertFalse(prefs.contains(MainActivity.KEY_INTENSITY))
        assertNull(shadowOf(app).nextStartedService)
    }
}
