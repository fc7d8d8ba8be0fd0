/*
 * Drives the licence activation screen through its views. Covers a malformed key refused before
 * any request, a key the server refuses shown and left unsaved, the buy button opening the
 * checkout page in a browser tab, and back cancelling. Tests that wait for the server poll with
 * waitUntil until the screen signals the answer.
 */
package com.zenmenex.android

import android.app.Activity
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

@RunWith(RobolectricTestRunner::class)
class LicenseActivationActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setup takes the activity through create, start and resume, so its views are ready; each test
     * gets a new activity.
     */
    private val activity = Robolectric.buildActivity(LicenseActivationActivity::class.java).setup().get()

    private fun status() = activity.findViewById<TextView>(R.id.txtActivationStatus).text.toString()

    private fun activate(key: String) {
        activity.findViewById<EditText>(R.id.edtLicenseKey).setText(key)
        activity.findViewById<View>(R.id.btnActivate).performClick()
    }

    @Test
    fun aShortKeyIsRefusedWithoutACall() {
        // Padding and lower case do not save it: the key is too short, so it is refused at once
        // and the progress bar stays GONE.
        activate(" sv-1234 ")
        assertEquals("Introduce una clave válida (SV-XXXXX-XXXXX-XXXXX-XXXXX).", status())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.prgActivation).visibility)
    }

    @Test
    fun aKeyThatTheServerRefusesIsShownAndNotStored() {
        activate("sv-aaaaa-bbbbb-ccccc-ddddd")
        // The button is enabled again once the request finishes, which marks the answer as shown.
        waitUntil { activity.findViewById<View>(R.id.btnActivate).isEnabled }
        // The status holds the screen's own message, then the server's error text on a new line.
        assertEquals("Esa clave no existe.\nUnknown licence key", status())
        assertNull(LicenseService.storedLicenseKey(app))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun buyingOpensTheCheckoutSessionInACustomTab() {
        activity.findViewById<View>(R.id.btnBuy).performClick()
        // This status shows once the checkout address is known; the tab is started right after it.
        waitUntil { status() == "Abriendo Stripe Checkout…" }
        val tab = shadowOf(activity).nextStartedActivity
        assertTrue(tab.dataString!!.startsWith("https://api.licensing.example/v1/licenses/checkout/"))
    }

    @Test
    fun backCancels() {
        activity.onBackPressed()
        // The cancelled result is what the calling screen reads as no licence.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }
}
