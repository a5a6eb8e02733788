/*
 * Records playback and session events as JSON lines and uploads them in batches. Each event method
 * builds a JSON object in emit, which appends it on the IO scope to a pending file and a capped
 * log file. Uploads all go through drainQueue, reached from a 60-second loop started at
 * construction, from emit once 20 lines are pending, from endSession, flush and flushQueue.
 * drainQueue holds a process-wide mutex, reads up to 200 pending lines, POSTs them, and on a 2xx
 * response removes exactly those lines from the file.
 */
package com.vellalix.player.data

import android.content.Context
import android.os.Build
import com.vellalix.player.BuildConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * On-device telemetry logger + batch uploader.
 *
 * Events are appended to a local pending file and a rolling log file,
 * and uploaded in batches via HTTP POST every 60 s, once 20 events are
 * pending, when a session ends, or on flush().
 */
class Telemetry(
    context: Context,
    private val prefs: Prefs
) {
    private val appContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The monitor is the companion's FILE_LOCK, so every instance and the static flushQueue
     * serialize on one object for the shared pending file.
     */
    private val lock = FILE_LOCK
    private val pendingFile = File(appContext.filesDir, PENDING_NAME)
    private val logFile = File(appContext.filesDir, "telemetry-log.jsonl")

    /**
     * A new id per instance, stamped on every event so the server can group one session's lines.
     */
    val sessionId: String = UUID.randomUUID().toString()
    private val sessionStartMs = System.currentTimeMillis()

    // Session-level counters
    @Volatile var streamsWatched = 0; private set
    /**
     * These counters feed both the prefs snapshot and the session_summary event written by
     * endSession.
     */
    @Volatile var stallCount = 0;     private set
    @Volatile var stallTimeMs = 0L;   private set
    @Volatile var errorCount = 0;     private set
    @Volatile private var sessionEnded = false

    init {
        // Periodic flush every 60 s.
        scope.launch {
            // The delay comes first, so the first periodic upload happens 60 s after construction,
            // not at startup.
            while (true) {
                delay(FLUSH_INTERVAL_MS)
                flush()
            }
        }
    }

    // ── Public event API ──────────────────────────────────────────────────────

    fun appStart() = emit("app_start")

    fun streamStart(ch: Channel) {
        streamsWatched++
        emit("stream_start", ch)
    }

    fun firstFrame(ch: Channel, ttffMs: Long) =
        emit("first_frame", ch, mapOf("ttffMs" to ttffMs))

    fun rebuffer(ch: Channel, durationMs: Long) {
        // Durations accumulate: stalls of 300 ms and 700 ms give stallCount 2 and stallTimeMs
        // 1000.
        stallCount++
        stallTimeMs += durationMs
        emit("rebuffer", ch, mapOf("durationMs" to durationMs))
    }

    fun reconnect(ch: Channel, attempt: Int) =
        emit("reconnect", ch, mapOf("attempt" to attempt))

    /**
     * The channel may be null, and then the event carries no kind, streamId or categoryId.
     */
    fun playbackError(ch: Channel?, errorType: String, errorDetail: String) {
        errorCount++
        emit("playback_error", ch, mapOf("errorType" to errorType, "errorDetail" to errorDetail))
    }

    fun endSession() {
        // A second call returns here, before prefs are rewritten or a second summary is emitted.
        if (sessionEnded) return
        sessionEnded = true
        // Persist the session summary in prefs.
        prefs.lastSessionStreams = streamsWatched
        prefs.lastSessionStalls  = stallCount
        prefs.lastSessionStallMs = stallTimeMs
        prefs.lastSessionEndedAt = System.currentTimeMillis()
        // emit returns the Job of the background write, kept so the final flush can wait for it.
        val summary = emit(
            "session_summary",
            null,
            mapOf(
                "streamsWatched"     to streamsWatched,
                "stallCount"         to stallCount,
                "stallTimeMs"        to stallTimeMs,
                "errorCount"         to errorCount,
                "sessionDurationMs"  to (System.currentTimeMillis() - sessionStartMs)
            )
        )
        // endSession is not suspending, so the final flush runs on the IO scope.
        // It waits for the summary's line to be written first.
        scope.launch { summary.join(); flush() }
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    private fun emit(
        type: String,
        ch: Channel? = null,
        extra: Map<String, Any> = emptyMap()
    ): Job {
        // The event is built on the caller's thread, so ts reflects call time even though the file
        // write is deferred.
        val event = JSONObject().apply {
            put("ts", System.currentTimeMillis())
            put("type", type)
            put("sessionId", sessionId)
            put("username", prefs.username)
            put("appVersion", BuildConfig.VERSION_NAME)
            put("versionCode", BuildConfig.VERSION_CODE)
            put("deviceModel", deviceModel())
            put("androidRelease", Build.VERSION.RELEASE ?: "")
            put("sdkInt", Build.VERSION.SDK_INT)
            if (ch != null) {
                put("kind", ch.kind)
                put("streamId", ch.streamId)
                put("categoryId", ch.categoryId)
            }
            // Extra keys are put last, so one named like a common field, such as "ts", replaces
            // that field's value.
            extra.forEach { (k, v) -> put(k, v) }
        }
        val line = event.toString()
        return scope.launch {
            // Both appends happen under FILE_LOCK, so they never interleave with drainQueue's read
            // or rewrite of the pending file.
            synchronized(lock) {
                // Any file error is swallowed, so that event is lost without failing the
                // coroutine.
                runCatching {
                    pendingFile.appendText(line + "\n")
                    trimFile(pendingFile, MAX_PENDING_LINES)
                    logFile.appendText(line + "\n")
                    trimFile(logFile, MAX_LOG_LINES)
                }
            }
            // Each emit at or over 20 pending lines starts a flush; UPLOAD_LOCK makes these run
            // one after another instead of sending the same batch twice.
            if (pendingCount() >= FLUSH_AT_EVENTS) flush()
        }
    }

    /**
     * Counts only non-blank lines; a missing or unreadable file counts as 0.
     */
    fun pendingCount(): Int = synchronized(lock) {
        runCatching {
            if (!pendingFile.exists()) 0
            else pendingFile.readLines().count { it.isNotBlank() }
    }.getOrDefault(0)
}

    private fun trimFile(f: File, maxLines: Int) {
        if (!f.exists()) return
        val lines = f.readLines()
        if (lines.size > maxLines)
            f.writeText(lines.takeLast(maxLines).joinToString("\n") + "\n")
    }

    // ── Upload ────────────────────────────────────────────────────────────────

    /** Try to POST all pending events. */
    suspend fun flush() {
        // The instance lock is the same FILE_LOCK that flushQueue passes, so both paths guard the
        // file identically.
        drainQueue(appContext.filesDir, prefs.effectiveTelemetryUrl(), lock)
    }

    companion object {
        private const val PENDING_NAME = "telemetry-pending.jsonl"
        private val FILE_LOCK = Any()
        /** One upload at a time, so two flushes never send the same batch and both take it off. */
        private val UPLOAD_LOCK = Mutex()
        private const val FLUSH_INTERVAL_MS = 60_000L
        private const val FLUSH_AT_EVENTS = 20
        /**
         * Once undelivered events exceed 1,000, the oldest are dropped by trimFile.
         */
        private const val MAX_PENDING_LINES = 1_000
        private const val MAX_LOG_LINES = 500
        /**
         * One upload sends at most 200 lines, so a full 1,000-line backlog needs five successful
         * drains.
         */
        private const val MAX_BATCH_EVENTS = 200

        /** Upload any persisted pending events; false when they stay queued. */
        suspend fun flushQueue(context: Context, prefs: Prefs): Boolean {
            val filesDir = context.applicationContext.filesDir
            return drainQueue(filesDir, prefs.effectiveTelemetryUrl(), FILE_LOCK)
        }

        /** Returns whether the queue was delivered (true when nothing was pending). */
        private suspend fun drainQueue(filesDir: File, endpoint: String, lock: Any): Boolean = UPLOAD_LOCK.withLock {
            // A blank endpoint reports failure and leaves every event queued.
            if (endpoint.isBlank()) return false

            val file = File(filesDir, PENDING_NAME)
            // The batch is the oldest up to 200 lines, read under the file lock; the lock is
            // released before the network call.
            val lines = synchronized(lock) {
                runCatching {
                    if (!file.exists()) emptyList()
                    else file.readLines().filter { it.isNotBlank() }.take(MAX_BATCH_EVENTS)
                }.getOrElse { emptyList() }
            }
            // Nothing pending counts as delivered.
            if (lines.isEmpty()) return true

            val success = runCatching {
                val eventsArray = JSONArray()
                // Lines that are not valid JSON are skipped.
                lines.forEach { runCatching { eventsArray.put(JSONObject(it)) } }
                val body = JSONObject().apply {
                    put("app", "vellalix")
                    put("sentAt", System.currentTimeMillis())
                    put("events", eventsArray)
                }.toString().toByteArray(Charsets.UTF_8)

                // Any exception while opening, writing or reading the response code turns into
                // false, leaving the file untouched.
                val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 8_000
                    readTimeout = 8_000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("User-Agent", "VellaLixPlayer/1.6.0")
                }
                try {
                    conn.outputStream.use { it.write(body) }
                    // Only a 2xx status counts as delivered; anything else keeps the batch for a
                    // later drain.
                    conn.responseCode in 200..299
                } finally {
                    conn.disconnect()
                }
            }.getOrDefault(false)

            if (success) {
                // The file is read again because emit may have appended or trimmed it while the
                // upload ran.
                synchronized(lock) {
                    runCatching {
                        val all = if (file.exists())
                            file.readLines().filter { it.isNotBlank() }
                        else emptyList()
                        // Removes the sent lines themselves: while the lock was released during
                        // upload, emit may have appended lines and trimmed the oldest ones.
                        val remaining = all.toMutableList().apply { lines.forEach { remove(it) } }
                        // With 200 lines sent and 5 appended meanwhile, the file is rewritten with
                        // those 5; with none left it is deleted.
                        if (remaining.isEmpty()) file.delete()
                        else file.writeText(remaining.joinToString("\n") + "\n")
                    }
                }
            }
            // The result reflects only the upload; a failed rewrite still returns true.
            return success
        }
    }

    private fun deviceModel(): String {
        val m = Build.MODEL?.trim().orEmpty()
        val b = Build.MANUFACTURER?.trim().orEmpty()
        // The manufacturer is prefixed unless the model already starts with it: "Maker" and "T5"
        // give "Maker T5", while "Maker" and "Maker T5" give "Maker T5".
        return when {
            b.isNotBlank() && m.isNotBlank() && !m.startsWith(b, ignoreCase = true) -> "$b $m"
            m.isNotBlank() -> m
            b.isNotBlank() -> b
            else -> ""
        }
    }
}
