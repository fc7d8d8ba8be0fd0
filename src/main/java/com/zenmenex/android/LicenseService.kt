package com.zenmenex.android

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

/** La clave de licencia guardada y las llamadas al servidor de licencias. */
object LicenseService {
    private const val KEY_LICENSE = "license_key"
    private const val KEY_DEVICE = "device_id"

    /** httpCode 0 means that no answer came; errorMessage then holds the exception's message. */
    data class Result(val success: Boolean, val httpCode: Int, val errorMessage: String?)

    fun storedLicenseKey(context: Context): String? = prefs(context).getString(KEY_LICENSE, null)

    fun saveLicenseKey(context: Context, key: String) {
        prefs(context).edit().putString(KEY_LICENSE, key).apply()
    }

    fun clearLicense(context: Context) {
        prefs(context).edit().remove(KEY_LICENSE).apply()
    }

    fun activate(context: Context, key: String): Result = call(context, "activate", key)

    fun validate(context: Context, key: String): Result = call(context, "validate", key)

    private fun prefs(context: Context) =
        context.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)

    /** A key is bound to one device, so each call also sends an id made once for this install. */
    private fun deviceId(context: Context): String = prefs(context).getString(KEY_DEVICE, null)
        ?: UUID.randomUUID().toString().also { prefs(context).edit().putString(KEY_DEVICE, it).apply() }

    private fun call(context: Context, action: String, key: String): Result {
        var conn: HttpURLConnection? = null
        try {
            val url = URL("https://api.licensing.example/v1/licenses/$action")
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("User-Agent", "ZenmeNex-Android/$action")
                connectTimeout = 15_000
                readTimeout = 15_000
                doOutput = true
            }
            val request = JSONObject().put("licenseKey", key).put("deviceId", deviceId(context))
            conn.outputStream.use { it.write(request.toString().toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            if (code in 200..299) return Result(true, code, null)
            val body = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // The message is the answer's "error" field, or the raw body when it is not JSON.
            val message = runCatching { JSONObject(body).optString("error", body) }.getOrDefault(body)
            return Result(false, code, message)
        } catch (e: Exception) {
            return Result(false, 0, e.message)
        } finally {
            conn?.disconnect()
        }
    }
}
