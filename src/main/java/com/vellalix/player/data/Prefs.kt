/*
 * Persists the player's settings in one private SharedPreferences file: server and login, update
 * and telemetry endpoints, last-session stats, the last sign-in failure and favorite channels. No
 * values are cached in fields, so each getter reads the store again and each setter writes
 * straight through with apply(). The init block runs once per construction, before any property
 * can be read, and clears stale stored endpoints. The telemetry endpoint can be derived from the
 * update endpoint. Favorites are kept as a set of JSON strings that is rebuilt whole on every
 * toggle.
 */
@file:JvmName("PrefsKt")

package com.vellalix.player.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("vellalix", Context.MODE_PRIVATE)

    /**
     * The flag is written in the same edit as the clean-up, so later constructions skip the block
     * entirely.
     */
    init {
        // One-time migration: clear stored values that still equal the old built-in host.
        // Only the exact old value is cleared, so any other URL is preserved.
        if (!sp.getBoolean("migrated_v13", false)) {
            val editor = sp.edit()
            if (sp.getString("server_url", null) == OLD_DEFAULT_SERVER) editor.putString("server_url", "")
            if (sp.getString("update_url", null) == "$OLD_DEFAULT_SERVER/app-update.json") editor.remove("update_url")
            if (sp.getString("telemetry_url", null) == "$OLD_DEFAULT_SERVER/telemetry") editor.remove("telemetry_url")
            editor.putBoolean("migrated_v13", true).apply()
        }
    }

    /**
     * Falls back to DEFAULT_SERVER when the key is absent, and unlike effectiveServerUrl the value
     * is stored untrimmed.
     */
    var serverUrl: String
        get() = sp.getString("server_url", DEFAULT_SERVER) ?: DEFAULT_SERVER
        set(v) { sp.edit().putString("server_url", v).apply() }

    /** Server URL in effect for sign-in and fetching, stored trimmed. */
    var effectiveServerUrl: String
        get() = sp.getString("effective_server_url", "") ?: ""
        set(v) { sp.edit().putString("effective_server_url", v.trim()).apply() }

    var username: String
        get() = sp.getString("username", "") ?: ""
        set(v) { sp.edit().putString("username", v).apply() }

    var password: String
        get() = sp.getString("password", "") ?: ""
        set(v) { sp.edit().putString("password", v).apply() }

    /**
     * Only the username is checked, so a blank password still counts as having credentials.
     */
    val hasCredentials: Boolean get() = username.isNotBlank()

    /** Stores the server address and login that a sign-in was accepted with. */
    fun save(server: String, user: String, pass: String) {
        serverUrl = server
        username = user
        password = pass
    }

    // --- Update manifest URL ---
    var updateUrl: String
        get() = sp.getString("update_url", "") ?: ""
        set(v) { sp.edit().putString("update_url", v.trim()).apply() }

    /**
     * The setter trims, so a whitespace-only override is stored as empty and this yields
     * DEFAULT_UPDATE_URL.
     */
    fun effectiveUpdateUrl(): String = updateUrl.ifBlank { DEFAULT_UPDATE_URL }

    // --- Telemetry URL ---
    var telemetryUrl: String
        get() = sp.getString("telemetry_url", "") ?: ""
        set(v) { sp.edit().putString("telemetry_url", v.trim()).apply() }

    /** Explicit telemetry URL wins; otherwise derive `<update-manifest-dir>/telemetry`
     *  from the effective update URL (built-in default, or user override).
     *  Falls back to empty only if that can't be derived either. */
    fun effectiveTelemetryUrl(): String {
        if (telemetryUrl.isNotBlank()) return telemetryUrl
        val update = effectiveUpdateUrl()
        val slash = update.lastIndexOf('/')
        if (slash > update.indexOf("://") + 2) return update.substring(0, slash) + "/telemetry"
        return ""
    }

    // --- Last playback-session stats ---
    var lastSessionStreams: Int
        get() = sp.getInt("last_session_streams", -1)
        set(v) { sp.edit().putInt("last_session_streams", v).apply() }
    /**
     * Stall count and stall time default to 0 when no session has been recorded.
     */
    var lastSessionStalls: Int
        get() = sp.getInt("last_session_stalls", 0)
        set(v) { sp.edit().putInt("last_session_stalls", v).apply() }
    var lastSessionStallMs: Long
        get() = sp.getLong("last_session_stall_ms", 0L)
        set(v) { sp.edit().putLong("last_session_stall_ms", v).apply() }
    var lastSessionEndedAt: Long
        get() = sp.getLong("last_session_ended_at", 0L)
        set(v) { sp.edit().putLong("last_session_ended_at", v).apply() }

    // --- Last sign-in failure ---
    var lastAuthError: String
        get() = sp.getString("last_auth_error", "") ?: ""
        /**
         * Private setters mean these two values change only through recordAuthError and
         * clearAuthError.
         */
        private set(v) { sp.edit().putString("last_auth_error", v).apply() }
    var lastAuthErrorAt: Long
        get() = sp.getLong("last_auth_error_at", 0L)
        private set(v) { sp.edit().putLong("last_auth_error_at", v).apply() }

    /**
     * The detail and the wall-clock time in milliseconds are saved by two separate apply() edits.
     */
    fun recordAuthError(detail: String) {
        lastAuthError = detail
        lastAuthErrorAt = System.currentTimeMillis()
    }

    fun clearAuthError() {
        sp.edit().remove("last_auth_error").remove("last_auth_error_at").apply()
    }

    /**
     * Only the credentials are removed, and the server URLs and favorites stay stored.
     */
    fun signOut() {
        sp.edit().remove("username").remove("password").apply()
    }

    // --- favorites (stored as JSON blobs in a string set) ---
    fun favoriteChannels(): List<Channel> {
        val set = sp.getStringSet("favorites", emptySet()) ?: emptySet()
        // Entries that fail to parse are dropped silently. The result is sorted case-insensitively
        // by name, not kept in insertion order.
        return set.mapNotNull { runCatching { Channel.fromJson(JSONObject(it)) }.getOrNull() }
            .sortedBy { it.name.lowercase() }
    }

    /**
     * Parses the whole favorites set on every call.
     */
    fun isFavorite(streamId: String): Boolean = favoriteChannels().any { it.streamId == streamId }

    /**
     * Returns true when the channel was added and false when it was removed. Every entry with a
     * matching streamId is removed. Writing back the re-serialized list also discards any stored
     * entries that failed to parse.
     */
    fun toggleFavorite(ch: Channel): Boolean {
        val current = favoriteChannels().toMutableList()
        val exists = current.any { it.streamId == ch.streamId }
        if (exists) current.removeAll { it.streamId == ch.streamId } else current.add(ch)
        val set = current.map { it.toJson().toString() }.toSet()
        sp.edit().putStringSet("favorites", set).apply()
        return !exists
    }

    companion object {
        const val DEFAULT_SERVER = ""
        const val DEFAULT_UPDATE_URL = "https://updates.example/app-update.json"
        private const val OLD_DEFAULT_SERVER = "http://203.0.113.10:8080" // scrubbed on upgrade
    }
}

/**
 * Elements that are not JSON objects are skipped.
 */
fun JSONArray.toChannelList(): List<Channel> =
    (0 until length()).mapNotNull { optJSONObject(it)?.let { o -> Channel.fromJson(o) } }

/**
 * Missing fields become empty strings through optString.
 */
fun JSONArray.toCategoryList(): List<Category> =
    (0 until length()).mapNotNull { optJSONObject(it)?.let { o -> Category(o.optString("category_id"), o.optString("category_name")) } }
