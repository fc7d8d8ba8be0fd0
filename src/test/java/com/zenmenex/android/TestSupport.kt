package com.zenmenex.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Waits for an app thread's answer: idles the main looper until done, for at most 20 s. */
fun waitUntil(done: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("no answer came")
}

/** Takes every activity that this one has started since the last call. */
fun Activity.started(): List<Intent> = generateSequence { shadowOf(this).nextStartedActivity }.toList()

/** Runs block with HTTPS sent to a proxy that is not there, so no call gets an answer. */
fun <T> withoutAnswer(block: () -> T): T {
    System.setProperty("https.proxyHost", "127.0.0.1")
    System.setProperty("https.proxyPort", "9")
    try {
        return block()
    } finally {
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
    }
}
