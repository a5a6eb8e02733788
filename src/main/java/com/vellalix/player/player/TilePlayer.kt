package com.vellalix.player.player

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.vellalix.player.data.Channel
import com.vellalix.player.data.Telemetry
import com.vellalix.player.data.XtreamClient

/**
 * One playback surface (one ExoPlayer) with automatic failover to the fallback
 * stream format, stall detection and backoff reconnects.
 */
class TilePlayer(
    val player: ExoPlayer,
    private val client: XtreamClient,
    private val telemetry: Telemetry?,
) {
    /**
     * Retry number n waits RETRY_BACKOFF_MS[n-1]; the index is clamped, so any extra retry would
     * reuse 10s.
     */
    companion object {
        /** Retry delays (ms) for playback errors, in order: 2s, 5s, 10s. */
        private val RETRY_BACKOFF_MS = longArrayOf(2_000, 5_000, 10_000)
        private const val MAX_AUTO_RETRIES = 3
        /** How long a buffering episode may last before counting as a mid-play stall. */
        private const val STALL_WATCHDOG_MS = 15_000L
    }

    /** (buffering) */
    var onBuffering: (Boolean) -> Unit = {}
    /** (message) — only after all auto-recovery (fallback + retries) is exhausted */
    var onError: (String) -> Unit = {}
    /** Fired when the player transitions to READY/playing. */
    var onPlaying: () -> Unit = {}

    var channel: Channel? = null
        private set

    private val handler = Handler(Looper.getMainLooper())

    /** Stream URL we're currently loading; kept so playback can be re-prepared. */
    private var currentUrl: String? = null
    /**
     * Set before the fallback play() call, so a second error skips straight to retries; only a
     * fresh play() clears it.
     */
    private var usingFallback = false

    // --- recovery state ---
    private var releaseRequested = false
    /**
     * Shared by error retries and stall re-prepares, so both draw on one budget of
     * MAX_AUTO_RETRIES; READY refills it.
     */
    private var retryCount = 0
    private var playStartedAtMs = 0L
    private var awaitingFirstFrame = false
    private var bufferingSinceMs = 0L
    private var pendingRetry: Runnable? = null
    private var watchdog: Runnable? = null
    private var stallErrorSurfaced = false

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            // Called on every state change, so leaving BUFFERING always reports false.
            onBuffering(state == Player.STATE_BUFFERING)
            when (state) {
                Player.STATE_READY -> {
                    disarmWatchdog()
                    closeStallEpisode()
                    val ch = channel
                    if (awaitingFirstFrame && ch != null) {
                        awaitingFirstFrame = false
                        telemetry?.firstFrame(ch, SystemClock.elapsedRealtime() - playStartedAtMs)
                    }
                    // Genuine recovery (real frames arriving) resets the retry budget.
                    retryCount = 0
                    stallErrorSurfaced = false
                    onPlaying()
                }
                Player.STATE_BUFFERING -> {
                    // A buffering episode in progress is not a stall yet; start the
                    // clock and wait.
                    if (!awaitingFirstFrame && bufferingSinceMs == 0L) {
                        bufferingSinceMs = SystemClock.elapsedRealtime()
                    }
                    // Each BUFFERING callback restarts the full 15s wait.
                    armWatchdog()
                }
                else -> {
                    // IDLE / ENDED — not a stall. Park the watchdog.
                    disarmWatchdog()
                    closeStallEpisode()
                }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            val ch = channel
            telemetry?.playbackError(ch, error.errorCodeName, error.cause?.javaClass?.simpleName ?: "")
            disarmWatchdog()
            closeStallEpisode()

            // 1) Try the fallback route first, if we haven't already.
            if (ch != null && !usingFallback && client.fallbackExt(ch) != null) {
                usingFallback = true
                // With forceFallback, play keeps the retry count and the join timing already
                // running.
                play(ch, forceFallback = true)
                return
            }
            // 2) Backed-off reconnects.
            if (ch != null && retryCount < MAX_AUTO_RETRIES) {
                scheduleRetry()
                return
            }
            // 3) Exhausted.
            onBuffering(false)
            onError(friendlyError(ch))
        }
    }

    init {
        player.addListener(listener)
    }

    /**
     * Play [ch].
     *
     * [forceFallback] = use the fallback route (used only after a primary error).
     */
    fun play(ch: Channel, forceFallback: Boolean = false) {
        // Drops timers for the previous channel so they cannot act on the new one.
        cancelPendingRetry()
        disarmWatchdog()
        channel = ch
        // A fresh request always starts on the primary unless it's the fallback.
        if (!forceFallback) usingFallback = false

        val ext = when {
            // Falls back to the primary ext when no fallback ext exists.
            forceFallback || usingFallback -> client.fallbackExt(ch) ?: client.primaryExt(ch)
            else -> client.primaryExt(ch)
        }
        if (!forceFallback) {
            retryCount = 0
            stallErrorSurfaced = false
            playStartedAtMs = SystemClock.elapsedRealtime()
            awaitingFirstFrame = true
            bufferingSinceMs = 0L
            telemetry?.streamStart(ch)
        }
        currentUrl = client.streamUrl(ch, ext)
        onBuffering(true)
        // Non-null here because currentUrl was assigned on the line above.
        player.setMediaItem(buildItem(ch, currentUrl!!))
        player.prepare()
        player.playWhenReady = true
    }

    private fun buildItem(ch: Channel, url: String): MediaItem {
        val builder = MediaItem.Builder().setUri(url)
        if (ch.kind == "live") {
            builder.setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    // Allow a small speed-up to drift back toward the live edge.
                    .setMaxPlaybackSpeed(1.04f)
                    .build()
            )
        }
        return builder.build()
    }

    // ---------- stall watchdog ----------

    private fun armWatchdog() {
        disarmWatchdog()
        val r = Runnable {
            watchdog = null
            // Does nothing if the tile was released or playback left BUFFERING before the timer
            // fired.
            if (releaseRequested || player.playbackState != Player.STATE_BUFFERING) return@Runnable
            val ch = channel ?: return@Runnable
            // A mid-play stall fired. Count it as a rebuffer event.
            if (bufferingSinceMs != 0L) {
                telemetry?.rebuffer(ch, SystemClock.elapsedRealtime() - bufferingSinceMs)
                // Restarts the clock so the next watchdog firing reports only the time since this
                // one.
                bufferingSinceMs = SystemClock.elapsedRealtime() // next stall is measured separately
            }
            if (retryCount < MAX_AUTO_RETRIES) {
                // Rehydrate the live edge and re-prepare, then keep watching.
                retryCount++
                telemetry?.reconnect(ch, retryCount)
                // Jumps to the default position before re-preparing, so playback resumes there
                // rather than where it stalled.
                player.seekToDefaultPosition()
                player.prepare()
                armWatchdog()
            } else if (!stallErrorSurfaced) {
                // Recovery spent and still stuck: stop the infinite spinner so the
                // failure path can run. Real recovery resets this.
                stallErrorSurfaced = true
                onBuffering(false)
                onError(friendlyError(ch))
            }
        }
        watchdog = r
        handler.postDelayed(r, STALL_WATCHDOG_MS)
    }

    private fun disarmWatchdog() {
        watchdog?.let(handler::removeCallbacks)
        watchdog = null
    }

    // ---------- backoff reconnect ----------

    private fun scheduleRetry() {
        cancelPendingRetry()
        val ch = channel ?: return
        retryCount++
        telemetry?.reconnect(ch, retryCount)
        val delay = RETRY_BACKOFF_MS[(retryCount - 1).coerceIn(0, RETRY_BACKOFF_MS.lastIndex)]
        // Replays the last URL, so a retry stays on whichever route (primary or fallback) was in
        // use, and restarts join timing so first frame is reported again.
        val r = Runnable {
            pendingRetry = null
            if (releaseRequested) return@Runnable
            val url = currentUrl ?: return@Runnable
            playStartedAtMs = SystemClock.elapsedRealtime()
            awaitingFirstFrame = true
            bufferingSinceMs = 0L
            onBuffering(true)
            player.setMediaItem(buildItem(ch, url))
            player.prepare()
            player.playWhenReady = true
        }
        pendingRetry = r
        handler.postDelayed(r, delay)
    }

    private fun cancelPendingRetry() {
        pendingRetry?.let(handler::removeCallbacks)
        pendingRetry = null
    }

    /** Close the current buffering episode and report its duration as a rebuffer event. */
    private fun closeStallEpisode() {
        // No open episode means nothing to report.
        if (bufferingSinceMs == 0L) return
        val ch = channel
        // The initial join is tracked as time-to-first-frame, not a mid-play rebuffer.
        if (!awaitingFirstFrame && ch != null) {
            telemetry?.rebuffer(ch, SystemClock.elapsedRealtime() - bufferingSinceMs)
        }
        bufferingSinceMs = 0L
    }

    private fun friendlyError(ch: Channel?): String =
        if (ch?.kind == "live") "This channel isn't playing right now. Try another channel."
        else "This title isn't playing right now. Try another one."

    // ---------- controls ----------

    fun setMuted(muted: Boolean) {
        // Volume 0 mutes output only; the player keeps decoding.
        player.volume = if (muted) 0f else 1f
    }

    /** Pause or resume playback; returns true if playback was resumed. */
    fun togglePause(): Boolean {
        // isPlaying is false while buffering, so a call then goes to play() and returns true.
        return if (player.isPlaying) { player.pause(); false } else { player.play(); true }
    }

    val isPlaying: Boolean get() = player.isPlaying

    fun release() {
        // Set first so a timer callback already queued exits without touching the released player.
        releaseRequested = true
        cancelPendingRetry()
        disarmWatchdog()
        // Removed before release so state changes during teardown do not reach the recovery logic.
        player.removeListener(listener)
        player.release()
    }
}
