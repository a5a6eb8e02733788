package com.vellalix.player.player

import android.content.Context
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import com.vellalix.player.data.Net
import com.vellalix.player.data.Telemetry
import com.vellalix.player.data.XtreamClient

/**
 * Owns up to MAX_TILES ExoPlayer instances; exactly one of them, the "audible" tile,
 * plays sound.
 */
class PlayerPool(
    context: Context,
    private val client: XtreamClient,
    private val telemetry: Telemetry? = null,
) {
    companion object {
        const val MAX_TILES = 4
    }

    /**
     * Every player is built from the application context, so the pool never holds on to the
     * context it was given.
     */
    private val appContext = context.applicationContext
    private val tiles = mutableListOf<TilePlayer>()
    private var audible: TilePlayer? = null

    fun createTile(): TilePlayer {
        // Throws IllegalStateException once MAX_TILES tiles exist; releaseAll is the only way to
        // free slots.
        check(tiles.size < MAX_TILES) { "Pool is capped at $MAX_TILES tiles" }

        val tuned = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs                 */ 30_000,   // keep ~30s ahead
                /* maxBufferMs                 */ 60_000,   // hard upper bound
                /* bufferForPlaybackMs         */ 1_500,
                /* bufferForPlaybackAfterRebuf */ 5_000,
            )
            // Bounded backbuffer lets quick re-zaps reuse played segments instead of re-fetching.
            .setBackBuffer(10_000, /* retainBackBufferFromKeyframe= */ false)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // Adaptive selection for variant-ladder sources, allowing mixed MIME types,
        // non-seamless video switches and mixed audio sample rates.
        val trackSelector = DefaultTrackSelector(
            appContext,
            AdaptiveTrackSelection.Factory(
                /* minDurationForQualityIncreaseMs */ 10_000,
                /* maxDurationForQualityDecreaseMs */ 25_000,
                /* minDurationToRetainAfterDiscardMs */ 30_000,
                /* bandwidthFraction */ 0.75f,
            ),
        )
        trackSelector.parameters = trackSelector.buildUponParameters()
            .setAllowVideoMixedMimeTypeAdaptiveness(true)
            .setAllowVideoNonSeamlessAdaptiveness(true)
            .setAllowAudioMixedMimeTypeAdaptiveness(true)
            .setAllowAudioMixedSampleRateAdaptiveness(true)
            .build()

        // With bandwidthFraction 0.75, the 1.5 Mbps starting estimate makes the selector aim at
        // about 1.125 Mbps until real samples arrive.
        val bwMeter = DefaultBandwidthMeter.Builder(appContext)
            // Starting bandwidth estimate of ~1.5 Mbps.
            .setInitialBitrateEstimate(1_500_000L)
            .build()

        val renderersFactory = DefaultRenderersFactory(appContext)
            .setEnableDecoderFallback(true)

        // Each tile gets its own load control, track selector and bandwidth meter; only the HTTP
        // client is shared.
        val player = ExoPlayer.Builder(appContext, renderersFactory)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(appContext).setDataSourceFactory(
                    OkHttpDataSource.Factory(Net.client),
                )
            )
            .setLoadControl(tuned)
            .setTrackSelector(trackSelector)
            .setBandwidthMeter(bwMeter)
            .build()

        // Only the audible tile plays sound; others are muted until selected.
        return TilePlayer(player, client, telemetry).also {
            // This reads audible before the next line assigns it, so only the first tile created
            // while no tile is audible starts unmuted.
            it.setMuted(audible != null)           // first tile unmuted, rest muted
            if (audible == null) audible = it
            tiles += it
        }
    }

    /** Promote [tile] to the audible (unmuted) stream. */
    fun setAudible(tile: TilePlayer) {
        audible = tile
        // Compared by identity, so exactly one pooled tile is unmuted when tile is in the pool.
        tiles.forEach { it.setMuted(it !== tile) }
    }

    fun releaseAll() {
        tiles.forEach { it.release() }
        tiles.clear()
        // Cleared so the next created tile starts unmuted and becomes audible.
        audible = null
    }
}
