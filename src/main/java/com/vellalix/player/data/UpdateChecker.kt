package com.vellalix.player.data

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Self side-load update checker.
 *
 * Fetches the JSON feed at [Prefs.effectiveUpdateUrl] and reports a newer
 * published build. Any network or parse failure yields null.
 */
class UpdateChecker(context: Context, private val prefs: Prefs) {

    private val appContext = context.applicationContext

    /**
     * Returns an [UpdateInfo] when a newer versionCode with a non-blank apkUrl
     * is published, else null.
     */
    suspend fun check(currentVersionCode: Int): UpdateInfo? = withContext(Dispatchers.IO) {
        runCatching {
            val conn = URL(prefs.effectiveUpdateUrl()).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.setRequestProperty("User-Agent", "VellaLixPlayer")
            try {
                if (conn.responseCode !in 200..299) return@runCatching null
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(body)
                val code = json.optInt("versionCode", 0)
                val apkUrl = json.optString("apkUrl")
                if (code <= currentVersionCode || apkUrl.isBlank()) null
                else UpdateInfo(
                    versionCode = code,
                    versionName = json.optString("versionName"),
                    apkUrl = apkUrl,
                    notes = json.optString("notes")
                )
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
    }
}
