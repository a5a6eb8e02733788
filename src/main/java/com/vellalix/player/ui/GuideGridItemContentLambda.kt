/*
 * Draws one channel row of a lazy guide list. The item at the index is cast to Channel and drawn
 * with GuideRow, together with the shared channel list, EPG data, time window, scale and
 * callbacks. A dirty mask is built from the change flags for the scope and the index, and the
 * whole body is skipped only when that mask and the composer allow it.
 */
package com.vellalix.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.vellalix.player.data.Channel
import com.vellalix.player.data.EpgStore

class GuideGridItemContentLambda(
    private val items: List<*>,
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
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
        // Change flags: bits 1-2 describe the scope, bits 4-5 the index.
        val scopeDirty = if ((changed and 0b0110) == 0) {
            changed or (if (composer.changed(scope)) 0b0100 else 0b0010)
        } else changed
        // Example: changed = 0 with an unchanged scope and a changed index gives 0b0010 or
        // 0b00100000 = 0b00100010.
        val dirty = if ((changed and 0b00110000) == 0) {
            scopeDirty or (if (composer.changed(index)) 0b00100000 else 0b00010000)
        } else scopeDirty
        // Skipping needs the masked bits to equal 0b10010010, so bit 7 must already be set in
        // changed. With changed = 0 the body always runs.
        if ((dirty and 0b10010011) != 0b10010010 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
            }
            // The cast throws if the item at this index is not a Channel.
            val ch = items.get(index) as Channel
            composer.startReplaceGroup(580987209)
            GuideRow(ch, index, channels, epg, epgTick, windowStart, windowEnd, now, dpPerMin, laneWidth,
                onFocusBlock, onPlay, composer, dirty and 0b01110000, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
