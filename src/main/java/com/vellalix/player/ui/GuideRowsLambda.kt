/*
 * Holds everything one programme-guide row needs and passes it to guideRowContent on each
 * invocation. That covers the channel and its index, the full channel list, the EPG store and
 * tick, the time window with the current time, the dp-per-minute scale, the lane width and the
 * focus and play callbacks.
 */
package com.vellalix.player.ui

import androidx.compose.runtime.Composer
import com.vellalix.player.data.Channel
import com.vellalix.player.data.EpgStore

class GuideRowsLambda(
    private val channel: Channel,
    private val index: Int,
    private val channels: List<Channel>,
    private val epg: EpgStore,
    private val epgTick: Int,
    private val windowStart: Long,
    private val windowEnd: Long,
    private val now: Long,
    private val dpPerMin: Float,
    private val laneWidth: Float,
    private val onFocusBlock: (Channel, Programme?) -> Unit,
    private val onPlay: (Channel, Programme?) -> Unit,
    private val flags: Int,
    private val defaults: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The stored flags and defaults come after the two callbacks and before the composer and
        // changed mask, in the order guideRowContent takes them.
        guideRowContent(channel, index, channels, epg, epgTick, windowStart, windowEnd, now,
            dpPerMin, laneWidth, onFocusBlock, onPlay, flags, defaults, composer, changed)
    }
}
