package com.vellalix.player.data

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLEncoder
import java.net.UnknownHostException
import java.security.MessageDigest
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Client for VellaLix's Xtream Codes compatible API.
 *
 * The base URL and login live in [Prefs]. The Xtream protocol needs them in every
 * API *URL* (that is the protocol, not something to display).
 *
 * Catalog responses are cached to disk for [TTL], so browsing doesn't hit the
 * network every time.
 */
class XtreamClient(private val appContext: Context, private val prefs: Prefs) {

    private val cacheDir = File(appContext.filesDir, "catalog").apply { mkdirs() }

    // Base URL and credentials are read live from Prefs every time they're needed.
    // base also prefers the address the panel was last discovered on (same host only).

    /**
     * Normalizes a server address:
     *  - trims surrounding whitespace,
     *  - prepends `http://` when there's no scheme.
     */
    private fun normalizeBase(raw: String): String {
        val trimmed = raw.trim().trimEnd()
        if (trimmed.isEmpty()) return trimmed
        return if (trimmed.startsWith("http://", true) || trimmed.startsWith("https://", true)) {
            trimmed
        } else {
            "http://$trimmed"
        }
    }

    /** Hostname of a server URL, lowercased, or null if it can't be parsed. */
    private fun hostOf(url: String): String? =
        runCatching { URI(normalizeBase(url)).host?.lowercase() }.getOrNull()

    private fun effectiveBase(): String {
        val entered = normalizeBase(prefs.serverUrl)
        val discovered = prefs.effectiveServerUrl
        if (discovered.isNotBlank()) {
            val dh = hostOf(discovered)
            val eh = hostOf(entered)
            // Same host → trust the discovered address. Different host → honor what
            // the user entered and ignore the stale discovered URL.
            if (dh != null && dh == eh) return normalizeBase(discovered)
        }
        return entered
    }

    private val base: String get() = effectiveBase()
    private val user: String get() = prefs.username
    private val pass: String get() = prefs.password

    /** Host of the configured server — safe to display (unlike the credentialed playback URL). */
    private fun serverHost(): String =
        runCatching { URI(base).host ?: base }.getOrElse { base }

    private fun httpGet(url: String, callTimeoutSec: Long? = null): String = Net.getString(url, callTimeoutSec)

    /** Builds a player_api.php URL; [action] null returns the base login/info document. */
    internal fun apiUrl(action: String?, extra: Map<String, String> = emptyMap()): String {
        val sb = StringBuilder("$base/player_api.php?username=${enc(user)}&password=${enc(pass)}")
        if (action != null) sb.append("&action=").append(enc(action))
        for ((k, v) in extra) sb.append("&").append(enc(k)).append("=").append(enc(v))
        return sb.toString()
    }

    /** Direct playback URL of a stream. */
    fun streamUrl(channel: Channel, ext: String): String {
        val segment = when (channel.kind) {
            "movie" -> "movie"
            "series" -> "series"
            else -> "live"
        }
        return "$base/$segment/${enc(user)}/${enc(pass)}/${channel.streamId}.$ext"
    }

    /** Preferred container extension for a stream — the one the server advertised, else empty. */
    fun primaryExt(channel: Channel): String = when {
        channel.kind == "live" -> ""
        channel.ext.isNotBlank() -> channel.ext
        else -> ""   // no extension advertised → handled by the fallback path
    }

    /**
     * Fallback extension to try if the [primaryExt] URL fails. If the server advertised an
     * extension, the primary URL is used as-is; otherwise non-live streams fall back to `mkv`.
     */
    fun fallbackExt(channel: Channel): String? =
        if (channel.kind != "live" && primaryExt(channel).isEmpty()) "mkv" else null

    /** Programme-guide URL. */
    fun epgUrl(): String = "$base/xmltv.php?username=${enc(user)}&password=${enc(pass)}"

    /**
     * Candidate base URLs to try when logging in. A previously discovered URL for the
     * same host comes first, then exactly what the user entered, and only then the
     * panel's standard ports (8080 / 25461) and the https variant of the entered URL.
     */
    private fun loginCandidates(): List<String> {
        val entered = normalizeBase(prefs.serverUrl)
        val candidates = LinkedHashSet<String>()
        // 1) A previously discovered URL for this same host — fastest, already proven.
        val discovered = prefs.effectiveServerUrl
        if (discovered.isNotBlank()) {
            val dh = hostOf(discovered)
            if (dh != null && dh == hostOf(entered)) candidates.add(normalizeBase(discovered))
        }
        // 2) EXACTLY what the user entered, whatever port it is.
        candidates.add(entered)
        // 3) The panel's standard ports (8080, 25461) over the same scheme.
        val parsed = runCatching { entered.toHttpUrlOrNull() }.getOrNull()
        if (parsed != null) {
            candidates.add(parsed.newBuilder().port(8080).build().toString().trimEnd())
            candidates.add(parsed.newBuilder().port(25461).build().toString().trimEnd())
            // Retry the entered URL over TLS in case the panel is HTTPS-only
            // (same host/port, scheme flipped).
            if (parsed.scheme == "http") {
                candidates.add(parsed.newBuilder().scheme("https").build().toString().trimEnd())
            }
        }
        return candidates.toList()
    }

    /** Short, sanitized label for a login candidate, safe to show in an error. */
    private fun candidateLabel(candidate: String, entered: String): String {
        if (candidate == entered) return hostOf(candidate) ?: candidate
        val cu = runCatching { candidate.toHttpUrlOrNull() }.getOrNull()
        val eu = runCatching { entered.toHttpUrlOrNull() }.getOrNull()
        return when {
            cu != null && eu != null && cu.host == eu.host && cu.scheme == eu.scheme && cu.port != eu.port ->
                ":${cu.port}"
            cu != null && eu != null && cu.host == eu.host && cu.scheme == "https" && eu.scheme == "http" &&
                cu.port == eu.port ->
                "https"
            cu != null && eu != null -> {
                val port = if (cu.port != (if (cu.scheme == "https") 443 else 80)) ":${cu.port}" else ""
                val proto = if (cu.scheme == "https") " (https)" else ""
                "${cu.host}$port$proto"
            }
            else -> candidate
        }
    }

    private sealed interface ProbeOutcome {
        data class Answered(val result: AuthResult) : ProbeOutcome
        data class Miss(val error: Exception) : ProbeOutcome
    }

    /**
     * Probes one base URL's player_api.php login. A *reachable* server (valid Xtream
     * JSON, any auth=1/0) is an [ProbeOutcome.Answered]. A [ProbeOutcome.Miss] is a
     * connection failure or a non-Xtream response → try the next candidate.
     */
    private fun probeAuth(candidate: String, user: String, pass: String): ProbeOutcome {
        val url = "$candidate/player_api.php?username=${enc(user)}&password=${enc(pass)}"
        // Quick fail-fast probe — auth must not stall per candidate.
        val body = try {
            Net.getStringProbe(url)
        } catch (e: Exception) {
            // Network failure → try the next candidate.
            return ProbeOutcome.Miss(e)
        }
        val user_info = try {
            JSONObject(body).optJSONObject("user_info")
                ?: return ProbeOutcome.Answered(AuthResult.Failed("Unexpected response from the server."))
        } catch (e: JSONException) {
            // Not an Xtream response → try next candidate.
            return ProbeOutcome.Miss(e)
        }
        return if (user_info.optInt("auth", 0) == 1) {
            prefs.effectiveServerUrl = candidate   // remember the address that works
            prefs.clearAuthError()
            ProbeOutcome.Answered(
                AuthResult.Success(
                    UserInfo(
                        username = user_info.optString("username", user),
                        status = user_info.optString("status"),
                        expDate = user_info.optString("exp_date"),
                        maxConnections = user_info.optString("max_connections"),
                        message = user_info.optString("message"),
                    )
                )
            )
        } else {
            prefs.effectiveServerUrl = candidate   // the address is right; only the login (auth=0) is wrong
            val host = hostOf(candidate) ?: candidate
            prefs.recordAuthError("Server $host answered, but rejected the login (auth=0).")
            ProbeOutcome.Answered(AuthResult.Failed("Login failed — check your username and password. If they are correct, your subscription may be inactive."))
        }
    }

    /**
     * Logs in to player_api.php with the given [username]/[password]. On a connection
     * failure or a non-Xtream response at one address it steps through the addresses
     * [loginCandidates] returns. Only when every address fails does it report a
     * network error.
     *
     * [onProgress] fires (off the main thread) when moving on past the first candidate.
     */
    suspend fun authenticate(username: String, password: String, onProgress: ((String) -> Unit)? = null): AuthResult =
        withContext(Dispatchers.IO) {
            val entered = normalizeBase(prefs.serverUrl)
            val candidates = loginCandidates()
            var lastError: Exception? = null
            for ((index, candidate) in candidates.withIndex()) {
                if (index > 0) onProgress?.invoke("Trying the panel's standard ports…")
                when (val outcome = probeAuth(candidate, username, password)) {
                    // A reachable server definitively answered.
                    is ProbeOutcome.Answered -> return@withContext outcome.result
                    // This address didn't respond as a server → remember the error, try the next.
                    is ProbeOutcome.Miss -> lastError = outcome.error
                }
            }
            // Couldn't reach the server at any candidate address: classify the last
            // failure into a plain reason + detail, and name the addresses tried.
            val e = lastError ?: IOException("No server address configured.")
            val (message, detail) = describeFailure(e)
            val where = candidates
                .map { candidateLabel(it, entered) }
                .let { if (it.isEmpty()) entered else if (it.size == 1) it[0] else it.dropLast(1).joinToString(", ") + "" + it.last() }
            val sysLog = "No answer at $where. $detail"
            prefs.recordAuthError(sysLog)
            // Diagnostic, no credentials: last error class + sanitized message.
            Log.w("VellaLixNet", "auth failed on all candidates: ${e.javaClass.simpleName}: ${sanitizeForDisplay(e.message)}")
            AuthResult.NetworkError(message, sysLog)
        }

    /** Classifies a login failure into a (message, detail) pair for display. */
    private fun describeFailure(e: Exception): Pair<String, String> {
        val host = serverHost()
        return when (e) {
            is HttpStatusException -> "The server answered, but with an error." to
                "Server answered HTTP ${e.code}."
            is UnknownHostException -> "Can't find the server." to
                "DNS lookup failed for $host — this network can't resolve the server address."
            is SocketTimeoutException -> "The server took too long to answer." to
                "Connection timed out — the server is very slow, or something (ISP, VPN or firewall) is blocking it."
            is ConnectException -> "The server refused the connection." to
                "Connection refused by $host — nothing is answering there."
            is SSLException -> "The secure connection failed." to
                "TLS/SSL error: ${sanitizeForDisplay(e.message)}"
            is JSONException -> "The server's reply wasn't understood." to
                "The reply from $host was not a valid Xtream response."
            is IOException -> "Can't reach the VellaLix server." to
                "${e.javaClass.simpleName}: ${sanitizeForDisplay(e.message)}"
            else -> "Can't reach the VellaLix server." to
                "${e.javaClass.simpleName}: ${sanitizeForDisplay(e.message)}"
        }
    }

    /** Logs in with the credentials saved in [Prefs]. */
    suspend fun authenticateSaved(): AuthResult = authenticate(user, pass)

    // ---- disk cache helpers ----

    internal fun cacheFile(name: String): File = File(cacheDir, name)

    /** Stable short hash for a category id (they can contain file-name-unsafe characters). */
    internal fun sha(input: String): String =
        MessageDigest.getInstance("SHA-1").digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** Returns the cached JSON if fresh; otherwise [fetch]es it, stores it, and returns it. */
    internal fun cachedJson(name: String, ttl: Long, fetch: () -> String): String {
        val f = cacheFile(name)
        if (f.exists() && System.currentTimeMillis() - f.lastModified() < ttl) return f.readText()
        val body = fetch()
        runCatching { f.writeText(body) }
        return body
    }

    // ---- catalog ----

    /**
     * Maps a [kind] ("live" | "movie" | "series") to its category and stream actions.
     * Movies use get_vod_streams, series get_series — NOT get_series_info (that's the
     * per-show episode detail call).
     */
    internal fun categoriesAction(kind: String): String = when (kind) {
        "movie" -> "get_vod_categories"
        "series" -> "get_series_categories"
        else -> "get_live_categories"
    }

    internal fun streamsAction(kind: String): String = when (kind) {
        "movie" -> "get_vod_streams"
        "series" -> "get_series"
        else -> "get_live_streams"
    }

    suspend fun loadCategories(kind: String = "live", force: Boolean = false): List<Category> =
        withContext(Dispatchers.IO) {
            val name = "categories_$kind.json"
            if (force) cacheFile(name).delete()
            val body = cachedJson(name, TTL) { httpGet(apiUrl(categoriesAction(kind))) }
            val arr = JSONArray(body)
            arr.toCategoryList()
        }

    suspend fun loadChannels(
        categoryId: String,
        kind: String = "live",
        force: Boolean = false,
    ): List<Channel> = withContext(Dispatchers.IO) {
        val name = "${kind}_${sha(categoryId)}.json"
        if (force) cacheFile(name).delete()
        val body = cachedJson(name, TTL) {
            httpGet(apiUrl(streamsAction(kind), mapOf("category_id" to categoryId)))
        }
        JSONArray(body).toChannelList()
    }

    /**
     * Loads every live channel regardless of category, from a single get_live_streams
     * call (no category_id). Cached for [TTL], then read locally.
     */
    suspend fun loadAllChannels(force: Boolean = false): List<Channel> = withContext(Dispatchers.IO) {
        if (force) cacheFile("all_channels.json").delete()
        val body = cachedJson("all_channels.json", TTL) { httpGet(apiUrl("get_live_streams")) }
        JSONArray(body).toChannelList()
    }

    /**
     * Fetches a series' episode list via get_series_info → episodes (keyed by season).
     * Not cached. Returns null on network/parse failure or when there are no episodes.
     */
    suspend fun loadSeriesEpisodes(series: Channel): List<Channel>? = withContext(Dispatchers.IO) {
        runCatching {
            val body = httpGet(apiUrl("get_series_info", mapOf("series_id" to series.streamId)), 30)
            val episodes = JSONObject(body).optJSONObject("episodes") ?: return@runCatching null
            val out = mutableListOf<Channel>()
            for (season in episodes.keys()) {
                val arr = episodes.optJSONArray(season) ?: continue
                for (i in 0 until arr.length()) {
                    val ep = arr.optJSONObject(i) ?: continue
                    out += Channel(
                        streamId = ep.optString("id"),
                        name = "$season${ep.optInt("episode_num", i + 1)}${ep.optString("title").ifBlank { series.name }}",
                        icon = series.icon, epgId = "", categoryId = series.categoryId,
                        kind = "series", ext = ep.optString("container_extension"),
                    )
                }
            }
            out.ifEmpty { null }
        }.getOrNull()
    }

    /** Force-clears all cached catalog data and the programme guide. */
    fun clearCache() {
        cacheDir.listFiles()?.forEach { it.delete() }
        EpgStore(appContext).clear()
    }

    companion object {
        /** Catalog cache lifetime: 12 hours. */
        private const val TTL = 43_200_000L
    }

}

/** URL-encodes a query or path value. */
internal fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
