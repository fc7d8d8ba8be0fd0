package com.zenmenex.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings

/**
 * Al reiniciar el aparato, re-arrancamos el servicio flotante sólo si tiene
 * licencia activada y el overlay sigue concedido.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Any other broadcast is ignored, so the service is only restarted here after a boot.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        if (!Settings.canDrawOverlays(context)) return
        val key = LicenseService.storedLicenseKey(context)
        // Starting also requires the overlay permission, and a blank stored key counts as no
        // licence.
        if (key.isNullOrBlank()) return
        context.startForegroundService(Intent(context, ZenmeNexAndroidService::class.java))
    }
}
