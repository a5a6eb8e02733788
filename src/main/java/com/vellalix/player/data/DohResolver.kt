package com.vellalix.player.data

import java.net.InetAddress
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * DNS-over-HTTPS resolver: queries several public DoH providers over HTTPS
 * instead of relying on the device's DNS settings.
 */
object DohResolver {
    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()

    private val PROVIDERS = listOf(
        "https://dns.google/resolve",
        "https://cloudflare-dns.com/dns-query",
        "https://1.1.1.1/dns-query",
    )

    /** Resolve [hostname] to addresses, A (IPv4) and AAAA (IPv6) combined, deduped. */
    fun resolve(hostname: String): List<InetAddress> {
        // Keyed by address text, so an address returned twice is kept once. IPv4 entries stay
        // ahead of IPv6.
        val results = LinkedHashMap<String, InetAddress>()
        for (type in listOf("A", "AAAA")) {
            for (base in PROVIDERS) {
                val answers = query("$base?name=$hostname&type=$type")
                for (a in answers) results[a.hostAddress ?: a.toString()] = a
                // Each record type stops at the first provider that returns addresses. A failed or
                // empty reply moves on to the next provider.
                if (answers.isNotEmpty()) break // got data for this record type, no need to try more providers
            }
        }
        // Empty when every provider fails for both types.
        return results.values.toList()
    }

    /**
     * Any network, HTTP or JSON failure yields an empty list, which resolve treats like "no
     * answer".
     */
    private fun query(url: String): List<InetAddress> = runCatching {
        val req = Request.Builder().url(url).header("Accept", "application/dns-json").build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@runCatching emptyList()
            val body = resp.body?.string() ?: return@runCatching emptyList()
            val answers = JSONObject(body).optJSONArray("Answer") ?: return@runCatching emptyList()
            val out = mutableListOf<InetAddress>()
            for (i in 0 until answers.length()) {
                val ans = answers.optJSONObject(i) ?: continue
                // Other record types such as CNAME are skipped. Their data is a name, not an
                // address.
                val type = ans.optInt("type") // 1 = A, 28 = AAAA
                if (type != 1 && type != 28) continue
                val data = ans.optString("data")
                runCatching { InetAddress.getByName(data) }.getOrNull()?.let { out.add(it) }
            }
            out
        }
    }.getOrDefault(emptyList())
}
