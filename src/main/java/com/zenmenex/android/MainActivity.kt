/*
 * Main screen that keeps the filter controls locked until a license is confirmed, stores a
 * latitude and longitude in shared preferences, and starts, refreshes or stops the foreground
 * filter service. onCreate binds the views, loads the saved coordinates, wires the buttons, locks
 * the gated controls and then calls checkLicense. Both the background validation and the
 * activation screen's result set licenseValid, and applyLicenseGating mirrors that flag onto the
 * buttons. The service starts only once the license is valid and the overlay permission is
 * granted.
 */
package com.zenmenex.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var txtStatus: TextView
    private lateinit var edtLat: EditText
    private lateinit var edtLon: EditText
    private lateinit var btnIniciar: android.widget.Button
    private lateinit var btnDetener: android.widget.Button
    private lateinit var btnSuave: android.widget.Button
    private lateinit var btnMedia: android.widget.Button
    private lateinit var btnFuerte: android.widget.Button
    /**
     * Starts false and becomes true only after a successful validation or when activation returns
     * RESULT_OK. It is read by setIntensity, startFilterService and applyLicenseGating.
     */
    @Volatile
    private var licenseValid = false

    /**
     * Registered in a property initializer so the launcher exists before the activity is started.
     * RESULT_OK unlocks the controls without revalidating the key. A cancel while a key is still
     * stored leaves the current state as it is.
     */
    private val licenseActivationLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                licenseValid = true
                applyLicenseGating()
                txtStatus.text = "Licencia activada."
            } else if (LicenseService.storedLicenseKey(this).isNullOrBlank()) {
                txtStatus.text = "Sin licencia activa. Activa o compra una para usar el filtro."
                applyLicenseGating()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        txtStatus = findViewById(R.id.txtStatus)
        edtLat = findViewById(R.id.edtLat)
        edtLon = findViewById(R.id.edtLon)
        btnIniciar = findViewById(R.id.btnIniciar)
        btnDetener = findViewById(R.id.btnDetener)
        btnSuave = findViewById(R.id.btnSuave)
        btnMedia = findViewById(R.id.btnMedia)
        btnFuerte = findViewById(R.id.btnFuerte)

        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The same fallback pair is used when nothing has been saved yet and when the text fields
        // cannot be parsed.
        edtLat.setText(prefs.getFloat(KEY_LAT, 40.4168f).toString())
        edtLon.setText(prefs.getFloat(KEY_LON, -3.7038f).toString())

        findViewById<android.widget.Button>(R.id.btnGuardarUbicacion).setOnClickListener {
            // Text that is not a number falls back to the defaults, so typing "abc" saves the
            // default latitude. There is no range check, so 500 is stored as it is.
            val lat = edtLat.text.toString().toFloatOrNull() ?: 40.4168f
            val lon = edtLon.text.toString().toFloatOrNull() ?: -3.7038f
            prefs.edit().putFloat(KEY_LAT, lat).putFloat(KEY_LON, lon).apply()
            txtStatus.text = "Ubicacion guardada: $lat, $lon"
        }

        findViewById<android.widget.Button>(R.id.btnActualizarPorIp).setOnClickListener {
            updateLocationByIp()
        }
        findViewById<android.widget.Button>(R.id.btnComprarLicencia).setOnClickListener {
            openLicenseActivation()
        }

        // Levels 1, 2 and 3 are what setIntensity stores under KEY_INTENSITY.
        btnSuave.setOnClickListener { setIntensity(1) }
        btnMedia.setOnClickListener { setIntensity(2) }
        btnFuerte.setOnClickListener { setIntensity(3) }

        findViewById<android.widget.Button>(R.id.btnPermisoOverlay).setOnClickListener {
            requestOverlayPermission()
        }
        btnIniciar.setOnClickListener {
            startFilterService()
        }
        btnDetener.setOnClickListener {
            stopService(Intent(this, ZenmeNexAndroidService::class.java))
        }

        // Locks the controls before the asynchronous check, so they stay disabled until a
        // validation succeeds. With no stored key, checkLicense opens the activation screen right
        // away.
        applyLicenseGating()
        checkLicense()
    }

    override fun onResume() {
        super.onResume()
        // This also runs right after onCreate, so on first launch the license is checked twice. It
        // also overwrites any status message set earlier.
        val overlayLabel = if (canDrawOverlays()) "Permiso overlay: OK" else "Permiso overlay: pendiente"
        val licenseLabel = if (licenseValid) "" else " · Licencia: pendiente"
        txtStatus.text = overlayLabel + licenseLabel
        // La licencia guardada se revalida en segundo plano.
        checkLicense()
    }

    /**
     * Only the start, stop and three intensity buttons are gated. The location, overlay and
     * license buttons stay usable.
     */
    private fun applyLicenseGating() {
        val enabled = licenseValid
        btnIniciar.isEnabled = enabled
        btnDetener.isEnabled = enabled
        btnSuave.isEnabled = enabled
        btnMedia.isEnabled = enabled
        btnFuerte.isEnabled = enabled
    }

    /**
     * With no stored key it denies access and prompts for activation. Otherwise validation runs on
     * a worker thread and its outcome is applied on the UI thread. Only success or a 4xx code
     * changes state. A network failure or a 503, for example, keeps the previous value, which is
     * still false on a fresh start.
     */
    private fun checkLicense() {
        val key = LicenseService.storedLicenseKey(this)
        if (key.isNullOrBlank()) {
            licenseValid = false
            applyLicenseGating()
            openLicenseActivation()
            return
        }

        Thread {
            val result = LicenseService.validate(this, key)
            runOnUiThread {
                when {
                    result.success -> {
                        licenseValid = true
                        applyLicenseGating()
                    }
                    // A 4xx is treated as a rejected key. Clearing it means the next check takes
                    // the no-key path.
                    result.httpCode in 400..499 -> {
                        LicenseService.clearLicense(this)
                        licenseValid = false
                        applyLicenseGating()
                        txtStatus.text = "La licencia guardada ya no es válida. Vuelve a activar."
                        openLicenseActivation()
                    }
                }
                // Otros fallos dejan el estado de la licencia sin cambios.
            }
        }.start()
    }

    private fun openLicenseActivation() {
        licenseActivationLauncher.launch(Intent(this, LicenseActivationActivity::class.java))
    }

    /**
     * Any level other than 1 or 3 is labelled "media". When the overlay permission is held, the
     * REFRESH action goes to the service through startForegroundService, which also starts the
     * service if it is not running.
     */
    private fun setIntensity(level: Int) {
        if (!licenseValid) {
            txtStatus.text = "Activa la licencia para usar el filtro."
            openLicenseActivation()
            return
        }
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_INTENSITY, level).apply()
        txtStatus.text = when (level) {
            1 -> "Intensidad: suave"
            3 -> "Intensidad: fuerte"
            else -> "Intensidad: media"
        }
        if (canDrawOverlays()) {
            val intent = Intent(this, ZenmeNexAndroidService::class.java).apply {
                action = "com.zenmenex.android.action.REFRESH"
            }
            startForegroundService(intent)
        }
    }

    private fun canDrawOverlays(): Boolean = Settings.canDrawOverlays(this)

    private fun requestOverlayPermission() {
        if (canDrawOverlays()) {
            txtStatus.text = "Permiso overlay ya concedido."
            return
        }
        // The package URI opens the overlay setting for this app only.
        startActivity(
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            )
        )
    }

    /**
     * The license is checked before the overlay permission, so an unlicensed user is sent to
     * activation first.
     */
    private fun startFilterService() {
        if (!licenseValid) {
            txtStatus.text = "Activa la licencia para usar el filtro."
            openLicenseActivation()
            return
        }
        if (!canDrawOverlays()) {
            txtStatus.text = "Concede el permiso de overlay primero."
            requestOverlayPermission()
            return
        }
        startForegroundService(Intent(this, ZenmeNexAndroidService::class.java))
        txtStatus.text = "Filtro iniciado."
    }

    /**
     * Network access runs off the main thread with 8-second connect and read timeouts. A non-200
     * code and missing coordinates are both thrown, so every failure ends in the same catch
     * message.
     */
    private fun updateLocationByIp() {
        txtStatus.text = "Obteniendo ubicacion por IP..."
        Thread {
            var conn: HttpURLConnection? = null
            try {
                val url = URL("https://ipapi.co/json/")
                conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 8000
                    readTimeout = 8000
                }
                val code = conn.responseCode
                if (code != 200) throw IllegalStateException("Respuesta HTTP $code")

                val body = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
                val json = JSONObject(body)
                // A missing or non-numeric field yields NaN through the default, which the next
                // check rejects.
                val lat = json.optDouble("latitude", Double.NaN)
                val lon = json.optDouble("longitude", Double.NaN)
                if (lat.isNaN() || lon.isNaN()) throw IllegalStateException("No se recibieron coordenadas validas")

                // Written from the worker thread and stored as Float. The fields show the full
                // Double value, so a later save from the button stores the Float-rounded number.
                getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putFloat(KEY_LAT, lat.toFloat())
                    .putFloat(KEY_LON, lon.toFloat())
                    .apply()

                runOnUiThread {
                    edtLat.setText(lat.toString())
                    edtLon.setText(lon.toString())
                    txtStatus.text = "Ubicacion por IP actualizada: $lat, $lon"
                }
            } catch (ex: Exception) {
                runOnUiThread {
                    txtStatus.text = "Error al obtener ubicacion por IP: ${ex.message}"
                }
            } finally {
                // Runs on every path, including exceptions, so the connection is always released.
                conn?.disconnect()
            }
        }.start()
    }

    /**
     * KEY_INTENSITY holds the 1 to 3 level written by setIntensity. KEY_LAT and KEY_LON hold
     * Floats.
     */
    companion object {
        const val PREFS = "salud_visual_prefs"
        const val KEY_INTENSITY = "intensity"
        const val KEY_LAT = "latitude"
        const val KEY_LON = "longitude"
    }
}
