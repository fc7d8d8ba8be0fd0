/*
 * Lets the user activate a license key or start a purchase. tryActivate normalizes the typed key
 * and runs LicenseService.activate on a background thread. Back on the UI thread, it either saves
 * the key and finishes with RESULT_OK, or shows a message built by humanError. openCheckout posts
 * an empty JSON body to the licensing server on its own thread and opens the returned checkoutUrl
 * in a Custom Tab. setBusy disables the inputs while either request runs, and leaving with back
 * reports RESULT_CANCELED.
 */
package com.zenmenex.android

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class LicenseActivationActivity : AppCompatActivity() {

    private lateinit var edtKey: EditText
    private lateinit var txtStatus: TextView
    private lateinit var btnActivate: Button
    private lateinit var btnBuy: Button
    private lateinit var prg: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license_activation)
        title = "Salud Visual — Activación"

        edtKey = findViewById(R.id.edtLicenseKey)
        txtStatus = findViewById(R.id.txtActivationStatus)
        btnActivate = findViewById(R.id.btnActivate)
        btnBuy = findViewById(R.id.btnBuy)
        prg = findViewById(R.id.prgActivation)

        // Prefills the field with the stored key so the user can retry; when no key is stored the
        // field starts empty.
        edtKey.setText(LicenseService.storedLicenseKey(this) ?: "")

        btnActivate.setOnClickListener { tryActivate() }
        btnBuy.setOnClickListener { openCheckout() }
    }

    override fun onBackPressed() {
        // El usuario canceló: no hay licencia válida.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    // ─── Activación ──────────────────────────────────────────────────────────────

    private fun tryActivate() {
        // Normalizes the key before it is checked and stored, e.g. " sv-abcde " becomes
        // "SV-ABCDE", which has 8 characters and passes the length check.
        val key = edtKey.text.toString().trim().uppercase()
        // Only the length is checked here; the format is left to the server, whose answer
        // humanError translates.
        if (key.length < 8) {
            txtStatus.text = "Introduce una clave válida (SV-XXXXX-XXXXX-XXXXX-XXXXX)."
            return
        }
        setBusy(true)
        txtStatus.text = "Activando…"

        // The network call runs off the main thread; every view change goes back through
        // runOnUiThread.
        Thread {
            val result = LicenseService.activate(this, key)
            runOnUiThread {
                setBusy(false)
                if (result.success) {
                    // The key is stored here only after a successful activation; BootReceiver
                    // restarts the service only when a stored key exists.
                    LicenseService.saveLicenseKey(this, key)
                    txtStatus.text = "Licencia activada."
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    txtStatus.text = humanError(result)
                }
            }
        }.start()
    }

    // ─── Compra (abre Stripe Checkout en navegador) ──────────────────────────────

    private fun openCheckout() {
        txtStatus.text = "Preparando pago seguro…"
        setBusy(true)

        Thread {
            var conn: HttpURLConnection? = null
            try {
                val url = URL("https://api.licensing.example/v1/licenses/stripe/create-checkout-session")
                conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("User-Agent", "ZenmeNex-Android/checkout")
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    doOutput = true
                }
                // Writing the body is what sends the POST; the server receives an empty JSON
                // object.
                conn.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }

                val code = conn.responseCode
                // Error responses are read from errorStream, because HttpURLConnection's
                // inputStream throws for 4xx and 5xx codes.
                val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    .bufferedReader(Charsets.UTF_8).use { it.readText() }
                // A body that is not JSON throws here and lands in the catch, which shows the
                // exception message.
                val json = JSONObject(body)

                // error() throws IllegalStateException with the server's "error" field, or the raw
                // body when that field is missing; the catch below displays it.
                if (code !in 200..299) throw error(json.optString("error", body))
                // A 2xx reply without checkoutUrl throws JSONException and is reported the same
                // way.
                val checkoutUrl = json.getString("checkoutUrl")

                runOnUiThread {
                    setBusy(false)
                    txtStatus.text = "Abriendo Stripe Checkout…"
                    CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(checkoutUrl))
                }
            } catch (e: Exception) {
                runOnUiThread {
                    setBusy(false)
                    txtStatus.text = "No se pudo iniciar el pago: ${e.message}"
                }
            } finally {
                // Runs on both success and failure; exceptions while disconnecting are swallowed
                // so they cannot replace the message already posted.
                try {
                    conn?.disconnect()
                } catch (ignored: Exception) {
                }
            }
        }.start()
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────────

    private fun setBusy(busy: Boolean) {
        prg.visibility = if (busy) View.VISIBLE else View.GONE
        btnActivate.isEnabled = !busy
        btnBuy.isEnabled = !busy
        edtKey.isEnabled = !busy
    }

    private fun humanError(result: LicenseService.Result): String {
        // The code treats 0 as no server reply; with a null errorMessage the text ends in a space,
        // which trim removes.
        if (result.httpCode == 0) {
            return "Sin conexión con el servidor de licencias. ${result.errorMessage ?: ""}".trim()
        }
        val base = when (result.httpCode) {
            401, 403 -> "Clave rechazada por el servidor."
            409 -> "Esta clave ya se está usando en otro dispositivo. Si quieres cambiarte, contacta con soporte."
            404 -> "Esa clave no existe."
            429 -> "Demasiados intentos. Espera un par de minutos y vuelve a probar."
            400 -> "Clave inválida o mal formada."
            in 500..599 -> "Servidor de licencias no disponible. Inténtalo en unos minutos."
            else -> "Error al activar (HTTP ${result.httpCode})."
        }
        // Server detail goes on a second line, e.g. a 409 with message "x" gives the 409 text, a
        // newline, then "x".
        return if (result.errorMessage.isNullOrBlank()) base else "$base\n${result.errorMessage}"
    }
}
