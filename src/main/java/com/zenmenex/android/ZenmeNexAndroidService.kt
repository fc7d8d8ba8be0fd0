/*
 * Lays one full-screen, touch-through view over every app as a foreground service and tints it
 * orange while the sun is down at the stored coordinates, leaving it transparent otherwise.
 * onStartCommand posts the ongoing notification and then restarts the recheck loop, which calls
 * applyFilter once a minute. Each pass re-reads intensity and location from the shared
 * preferences, creates the overlay only on the first pass and asks isNight for the colour.
 * onDestroy stops the loop before removing the view.
 */
package com.zenmenex.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * El filtro: una capa cálida y translúcida sobre toda la pantalla mientras el sol está bajo el
 * horizonte en la ubicación guardada. Cada arranque (también REFRESH) relee los ajustes.
 */
class ZenmeNexAndroidService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null until the first applyFilter pass; later passes and start commands recolour this same
     * view instead of adding another.
     */
    private var overlay: View? = null

    /** Checks again every minute, so the filter turns on at sunset and off at sunrise. */
    private val recheck = object : Runnable {
        override fun run() {
            applyFilter()
            handler.postDelayed(this, 60_000)
        }
    }

    /**
     * Only started, never bound, so binding yields no binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any stored level other than 1 or 3, including the default 2, is labelled "media".
        val label = when (level()) {
            1 -> "suave"
            3 -> "fuerte"
            else -> "media"
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Filtro", NotificationManager.IMPORTANCE_LOW)
        )
        // Reusing notification id 1 on every start replaces the text, so a REFRESH start shows the
        // new intensity label.
        startForeground(1, Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_salud_visual)
            .setContentTitle("Salud Visual")
            .setContentText("Filtro activo · intensidad $label")
            .setOngoing(true)
            .build())
        // Removing the pending run first keeps one loop alive; without it each start command would
        // add another loop that posts every minute.
        handler.removeCallbacks(recheck)
        recheck.run()
        // START_STICKY has the system recreate the service after killing it, which runs this
        // method again and lays a fresh overlay.
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(recheck)
        overlay?.let { getSystemService(WindowManager::class.java).removeView(it) }
        overlay = null
        super.onDestroy()
    }

    private fun prefs() = getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)

    private fun level() = prefs().getInt(MainActivity.KEY_INTENSITY, 2)

    private fun applyFilter() {
        // The first pass creates the view and adds it to the window manager; later passes skip
        // straight to the colour.
        val view = overlay ?: View(this).also {
            overlay = it
            // NOT_TOUCHABLE passes touches to the apps below, and NOT_FOCUSABLE keeps key input
            // away from the overlay.
            val flags = LayoutParams.FLAG_NOT_TOUCHABLE or LayoutParams.FLAG_NOT_FOCUSABLE or
                LayoutParams.FLAG_LAYOUT_IN_SCREEN
            getSystemService(WindowManager::class.java).addView(it, LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                LayoutParams.TYPE_APPLICATION_OVERLAY, flags, PixelFormat.TRANSLUCENT
            ))
        }
        // The alpha is out of 255; the default 0x60 is 96, about 38 % opacity.
        val alpha = when (level()) {
            1 -> 0x30
            3 -> 0x90
            else -> 0x60
        }
        val lat = prefs().getFloat(MainActivity.KEY_LAT, 40.4168f).toDouble()
        val lon = prefs().getFloat(MainActivity.KEY_LON, -3.7038f).toDouble()
        val night = isNight(lat, lon, System.currentTimeMillis())
        // Transparent keeps the view attached, so the next pass after sunset only needs to set a
        // colour.
        view.setBackgroundColor(if (night) Color.argb(alpha, 255, 120, 0) else Color.TRANSPARENT)
    }

    companion object {
        private const val CHANNEL = "filtro"

        /** True while the sun is below the horizon (-0.833°) at lat/lon at the instant millis. */
        fun isNight(lat: Double, lon: Double, millis: Long): Boolean {
            val days = millis / 86_400_000.0 - 10_957.5 // since J2000.0
            val anomaly = Math.toRadians(357.529 + 0.98560028 * days)
            // Ecliptic longitude of the sun: the mean longitude plus the equation-of-centre terms
            // in the anomaly.
            val longitude = Math.toRadians(
                280.459 + 0.98564736 * days + 1.915 * sin(anomaly) + 0.020 * sin(2 * anomaly)
            )
            val obliquity = Math.toRadians(23.439 - 0.00000036 * days)
            val declination = asin(sin(obliquity) * sin(longitude))
            val rightAscension = atan2(cos(obliquity) * sin(longitude), cos(longitude))
            // Local hour angle: sidereal time at Greenwich plus the east longitude, so a western
            // longitude such as -3.7038 lowers it, minus the sun's right ascension.
            val hourAngle = Math.toRadians(280.46061837 + 360.98564736629 * days + lon) - rightAscension
            val phi = Math.toRadians(lat)
            val elevation = asin(sin(phi) * sin(declination) + cos(phi) * cos(declination) * cos(hourAngle))
            // -0.833° is the usual sunset altitude, covering refraction and the sun's radius.
            return Math.toDegrees(elevation) < -0.833
        }
    }
}
