/*
 * Holds one shared OkHttp client with fallback DNS, long timeouts and an Accept header on every
 * request. Per-call variants are derived from it with newBuilder, so they share its pool and
 * settings. getString and getStringProbe read the whole body into a String and throw
 * HttpStatusException on a non-2xx status. openStream hands back the open Response for the caller
 * to read and close.
 */
@file:JvmName("NetKt")

package com.vellalix.player.data

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.util.concurrent.TimeUnit

/** Shared OkHttp client with friendlier timeouts for slow IPTV panels. */
object Net {
    // Generous read timeout and no overall call deadline, so a healthy-but-slow
    // long-running response isn't killed. retryOnConnectionFailure helps with
    // transient connection drops.
    val client: OkHttpClient = OkHttpClient.Builder()
        .dns(FallbackDns())
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .followRedirects(true)
        .followSslRedirects(true)
        // Accept any body type.
        .addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("Accept", "*/*")
                    .build()
            )
        }
        .build()

    /**
     * Short-timeout client for panel auto-detect probes ONLY. Caps every phase at a few
     * seconds so an unreachable port fails fast. Reuses the same connection pool/DNS/
     * interceptor via newBuilder.
     */
    private val probeClient: OkHttpClient by lazy {
        // Built only on the first probe. Its 15 s callTimeout bounds connecting, redirects and
        // reading together.
        client.newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /** GET a small string body (playlists, JSON). Must NOT be used to stream media.
     *  A non-null callTimeoutSec caps the whole call. */
    fun getString(url: String, callTimeoutSec: Long? = 90): String =
        executeGet(
            if (callTimeoutSec != null) {
                // Each call gets a newly derived client that differs only by its call deadline.
                // null means no overall deadline, only the 60 s read timeout.
                client.newBuilder().callTimeout(callTimeoutSec, TimeUnit.SECONDS).build()
            } else client,
            url
        )

    /** Fast-fail GET for panel auto-detect probes; throws HttpStatusException on non-2xx. */
    fun getStringProbe(url: String): String = executeGet(probeClient, url)

    private fun executeGet(c: OkHttpClient, url: String): String {
        val req = Request.Builder().url(url).get().build()
        c.newCall(req).execute().use { rsp ->
            val body = rsp.body?.string().orEmpty()
            if (!rsp.isSuccessful) throw HttpStatusException(rsp.code)
            return body
        }
    }

    /**
     * Open a streaming response (e.g. a large XMLTV guide).
     * Unlike [getString] this does NOT buffer the whole body into a String, which would
     * OOM on big guides. The caller must consume `response.body` inside `.use { }`.
     * Honors a one-shot read timeout override; defaults to the client's (generous) one.
     */
    fun openStream(url: String, readTimeoutSec: Long? = null): Response {
        // With the 120 s value EpgStore passes, each read may wait two minutes, and there is still
        // no call deadline.
        val c = if (readTimeoutSec != null) {
            client.newBuilder().readTimeout(readTimeoutSec, TimeUnit.SECONDS).build()
        } else client
        // The status is not checked here; the caller tests isSuccessful.
        return c.newCall(Request.Builder().url(url).get().build()).execute()
    }
}

/*
 * Masks the values of password= and username= parameters in a message, then cuts it to 200
 * characters for display.
 */
/** Sanitize text shown to the user: strip obvious credential query params + cap length. */
fun sanitizeForDisplay(msg: String?): String {
    if (msg.isNullOrBlank()) return ""
    val s = msg
        .replace(Regex("(?i)(password=)[^&\\s'\"]+"), "$1•••")
        .replace(Regex("(?i)(username=)[^&\\s'\"]+"), "$1•••")
    return s.take(200)
}
