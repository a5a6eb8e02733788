/*
 * Resolves host names for OkHttp with the system resolver first. Only when that throws or returns
 * no addresses does it ask DohResolver, whose non-empty answers are cached per host for five
 * minutes.
 */
package com.vellalix.player.data

import okhttp3.Dns
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * OkHttp DNS resolver with a DNS-over-HTTPS fallback.
 *
 * Strategy: try the system resolver first (fast path for normal domains), and if
 * it fails OR returns nothing, resolve via [DohResolver]. Brief positive cache so
 * repeat calls don't re-issue DoH.
 */
class FallbackDns : Dns {
    /**
     * Entries are never removed, only overwritten by the next successful DoH answer for the same
     * host.
     */
    private val cache = ConcurrentHashMap<String, Entry>()

    override fun lookup(hostname: String): List<InetAddress> {
        // 1) System resolver first — fast path for normal domains (no extra hop).
        runCatching { Dns.SYSTEM.lookup(hostname) }
            .onSuccess { if (it.isNotEmpty()) return it }

        // 2) Cached or fresh DoH answer.
        val now = System.currentTimeMillis()
        // An expired entry is ignored rather than deleted. A working system answer always wins
        // over the cache, because step 1 runs first.
        cache[hostname]?.let { e ->
            if (now - e.atMs < CACHE_MS && e.addrs.isNotEmpty()) return e.addrs
        }

        val addrs = DohResolver.resolve(hostname)
        // Empty DoH answers are not cached, so each later failure asks DoH again.
        if (addrs.isNotEmpty()) {
            cache[hostname] = Entry(now, addrs)
            return addrs
        }

        // 3) Last resort: retry system (caller gets an UnknownHostException
        //    if it truly can't resolve, instead of an empty list).
        return Dns.SYSTEM.lookup(hostname)
    }

    private data class Entry(val atMs: Long, val addrs: List<InetAddress>)

    companion object { private const val CACHE_MS = 5 * 60_000L }
}
