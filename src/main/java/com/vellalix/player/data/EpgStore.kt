/*
 * Downloads an XMLTV guide as a stream and keeps only the programmes of the requested channel ids
 * that overlap a window from 30 hours before to 60 hours after the fetch. The result is saved as
 * JSON keyed by channel id. nowNext and programmes read through loadMemory, which parses that file
 * once into the volatile memory map. refreshIfStale rewrites the file at most once per STALE_MS
 * and then sets memory to null, so the next read parses the new file. clear deletes the file and
 * drops the map in the same way.
 */
package com.vellalix.player.data

import android.content.Context
import android.util.Xml
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Streams an XMLTV guide (gzip transparently handled by OkHttp) and keeps only
 * the programmes of the wanted EPG channel ids within a time window around now.
 * Refreshed at most every 6 h.
 */
class EpgStore(context: Context) {
    private val dir = File(context.filesDir, "epg").apply { mkdirs() }
    private val dataFile = File(dir, "nownext.json")

    /**
     * Parsed copy of dataFile; null means the next read must parse the file again.
     */
    @Volatile private var memory: Map<String, List<Programme>>? = null

    /**
     * Makes one pass over the channel's list. cur ends as the last entry, in list order, whose
     * [start, stop) contains now, and nxt as the entry with the smallest start after now. An
     * unknown id gives null to null. Example: at 20:30 with entries 20:00–21:00 and 21:00–22:00,
     * cur is the first entry and nxt the second.
     */
    fun nowNext(epgId: String): Pair<Programme?, Programme?> {
        val list = loadMemory()[epgId] ?: return null to null
        val now = System.currentTimeMillis()
        var cur: Programme? = null
        var nxt: Programme? = null
        for (p in list) {
            if (p.start <= now && now < p.stop) cur = p
            if (p.start > now && (nxt == null || p.start < nxt.start)) nxt = p
        }
        return cur to nxt
    }

    fun programmes(epgId: String): List<Programme> = loadMemory()[epgId] ?: emptyList()

    /**
     * True once a guide file has been written, even if that file holds no channels.
     */
    fun hasData(): Boolean = dataFile.exists()

    /**
     * Returns the cached map if there is one. A missing file, malformed JSON or a read error all
     * give an empty map, and that empty map is cached too, so it stays empty until refreshIfStale
     * or clear resets memory. Array items that are not objects are skipped, and missing fields
     * take the optLong or optString defaults.
     */
    private fun loadMemory(): Map<String, List<Programme>> {
        memory?.let { return it }
        val loaded = runCatching {
            if (!dataFile.exists()) emptyMap() else {
                val root = JSONObject(dataFile.readText())
                val out = HashMap<String, List<Programme>>()
                val keys = root.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val arr = root.optJSONArray(k) ?: continue
                    val list = ArrayList<Programme>(arr.length())
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        list.add(Programme(o.optLong("s"), o.optLong("e"), o.optString("t"), o.optString("d")))
                    }
                    out[k] = list
                }
                out
            }
        }.getOrDefault(emptyMap())
        memory = loaded
        return loaded
    }

    fun clear() {
        dataFile.delete()
        memory = null
    }

    /** Fetch + parse the guide if our cache is older than [STALE_MS]. Safe to call often. */
    suspend fun refreshIfStale(url: String, wantedEpgIds: Set<String>) = withContext(Dispatchers.IO) {
        // Freshness is judged by the file's modification time, so only a successful write restarts
        // the six-hour period. A failed fetch leaves the old file and its time unchanged, so the
        // next call tries again.
        val fresh = dataFile.exists() && (System.currentTimeMillis() - dataFile.lastModified()) < STALE_MS
        if (fresh) return@withContext
        // Network and parse errors are swallowed here. memory is reset either way, so readers pick
        // up whatever file exists now.
        runCatching { fetchAndParse(url, wantedEpgIds) }
        memory = null
    }

    private fun fetchAndParse(url: String, wanted: Set<String>) {
        // A failure to connect returns without touching the existing file.
        val response = runCatching { Net.openStream(url, readTimeoutSec = 120L) }.getOrNull() ?: return
        response.use { rsp ->
            if (!rsp.isSuccessful) return
            // contentLength is -1 when the server declares no size, so the MAX_BYTES cap applies
            // only to a declared length.
            val length = rsp.body?.contentLength() ?: -1L
            if (length > MAX_BYTES) return  // guard against absurd guides

            // The window is computed once per fetch, and a programme is kept if it overlaps the
            // window at all.
            val windowStart = System.currentTimeMillis() - 30L * 3_600_000L
            val windowEnd = System.currentTimeMillis() + 60L * 3_600_000L

            // channelId -> programmes within window (only wanted channels)
            val result = HashMap<String, MutableList<Programme>>()
            val parser = Xml.newPullParser()
            parser.setInput(rsp.body?.byteStream(), null)

            var ev = parser.eventType
            // Per-programme parser state. curChannel is non-null only between a programme start
            // tag and its end tag.
            var curChannel: String? = null
            var curStart = 0L
            var curStop = 0L
            var curTitle = ""
            var curDesc = ""
            var inTitle = false
            var inDesc = false
            while (ev != XmlPullParser.END_DOCUMENT) {
                when (ev) {
                    // title and desc switch on text capture only inside a programme, so title
                    // elements outside programmes are ignored.
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "programme" -> {
                            curChannel = parser.getAttributeValue(null, "channel")
                            curStart = parseXmltvTime(parser.getAttributeValue(null, "start"))
                            curStop = parseXmltvTime(parser.getAttributeValue(null, "stop"))
                            curTitle = ""; curDesc = ""
                        }
                        "title" -> if (curChannel != null) inTitle = true
                        "desc" -> if (curChannel != null) inDesc = true
                    }
                    XmlPullParser.TEXT -> {
                        if (inTitle) curTitle += parser.text ?: ""
                        // Text chunks are added only while the description is under 400
                        // characters, so the stored text can exceed 400 by at most one chunk.
                        if (inDesc && curDesc.length < 400) curDesc += parser.text ?: ""
                    }
                    XmlPullParser.END_TAG -> when (parser.name) {
                        "title" -> inTitle = false
                        "desc" -> inDesc = false
                        "programme" -> {
                            val ch = curChannel
                            // A programme needs a wanted channel, an overlap with the window and a
                            // positive length. A missing or unparsable stop time parses as 0,
                            // which always fails curStop > windowStart.
                            if (ch != null && ch in wanted && curStop > windowStart && curStart < windowEnd && curStop > curStart) {
                                result.getOrPut(ch) { ArrayList() }
                                    .add(Programme(curStart, curStop, curTitle.trim(), curDesc.trim()))
                            }
                            curChannel = null
                        }
                    }
                }
                ev = parser.next()
            }

            // Persist as compact JSON
            val root = JSONObject()
            for ((ch, list) in result) {
                val arr = JSONArray()
                // Sorted by start, so readers get each channel in time order.
                for (p in list.sortedBy { it.start }) {
                    arr.put(JSONObject().put("s", p.start).put("e", p.stop).put("t", p.title).put("d", p.desc))
                }
                root.put(ch, arr)
            }
            // The guide is written to a temporary file and renamed onto dataFile, so a partly
            // written guide is not read as dataFile.
            val tmp = File(dir, "nownext.json.tmp")
            tmp.writeText(root.toString())
            tmp.renameTo(dataFile)
        }
    }

    companion object {
        private const val STALE_MS = 6L * 3_600_000L
        private const val MAX_BYTES = 120L * 1024 * 1024 // 120 MB safety cap
        /**
         * Reads the 14-digit time as if it were UTC; parseXmltvTime then applies the offset
         * itself.
         */
        private val fmt = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        /** XMLTV times look like "20260701201500 +0200". */
        fun parseXmltvTime(raw: String?): Long {
            if (raw.isNullOrBlank()) return 0L
            return runCatching {
                // The first 14 characters are the local time, and whatever follows is the zone
                // offset.
                val core = raw.trim().take(14)
                val base = fmt.parse(core)?.time ?: return 0L
                val rest = raw.trim().drop(14).trim()
                // offset like "+0200" or "-0500"
                if (rest.length >= 5) {
                    val sign = if (rest[0] == '-') -1 else 1
                    val h = rest.substring(1, 3).toIntOrNull() ?: 0
                    val m = rest.substring(3, 5).toIntOrNull() ?: 0
                    // UTC is the local time minus the offset. For "+0200", h = 2 and m = 0, so
                    // 7,200,000 ms are subtracted; "-0500" adds 18,000,000 ms. A shorter suffix
                    // leaves the time unchanged, and any parse error yields 0.
                    base - sign * (h * 3_600_000L + m * 60_000L)
                } else base
            }.getOrDefault(0L)
        }
    }
}
