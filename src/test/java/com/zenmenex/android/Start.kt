/*
 * Starts whichever activity the app declares as its launcher and prints its title, the text of
 * every text view in its tree with disabled ones marked, and the class of the first activity it
 * started.
 */
package com.zenmenex.android

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start (README.md): the host's part. Starts the launcher activity, prints its screen. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        println("Screen: ${activity.title} (${type.simpleName})")
        printTexts(activity.window.decorView)
        // Prints "null" when the screen started nothing.
        println("Started: ${shadowOf(activity).nextStartedActivity?.component?.className}")
    }

    private fun printTexts(view: View) {
        // Button and EditText extend TextView, so button labels and field contents print too.
        if (view is TextView) println("  [${view.text}]" + if (view.isEnabled) "" else " (disabled)")
        // Recurses depth first, so texts print in layout order.
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
