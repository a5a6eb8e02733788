package com.vellalix.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.vellalix.player.data.Channel
import com.vellalix.player.data.EpgStore
import com.vellalix.player.data.Programme
import kotlin.math.max
import kotlin.math.min

@Composable
private fun GuideRow(
    channel: Channel,
    idx: Int,
    all: List<Channel>,
    store: EpgStore,
    tick: Int,
    windowStart: Long,
    windowEnd: Long,
    nowMs: Long,
    dpPerMin: Float,
    timelineWidth: Dp,
    onTune: (Channel, Programme?) -> Unit,
    onRowOk: (List<Channel>, Int) -> Unit,
) {
    // cached per EPG id, window start and tick
    val programmes = remember(channel.epgId, windowStart, tick) {
        // A channel without an EPG id gets no lookup and falls through to the single "No guide
        // info" block. Only programmes that overlap the window are kept. One that ends exactly at
        // windowStart or starts exactly at windowEnd is dropped.
        if (channel.epgId.isBlank()) emptyList()
        else store.programmes(channel.epgId).filter { it.stop > windowStart && it.start < windowEnd }
    }

    Row(
        modifier = Modifier.fillMaxWidth().height(64.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // channel cell (left)
        val focused = remember { mutableStateOf(false) }
        // onFocusChanged sits before focusable so it sees this cell's own focus changes. The local
        // focused flag drives only the background and border.
        Row(
            modifier = Modifier
                .width(196.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(8.dp))
                .background(if (focused.value) navyPanelHi else navyPanel)
                .border(if (focused.value) 2.dp else 1.dp,
                    if (focused.value) focusRing else Color(0xFF1D3E74), RoundedCornerShape(8.dp))
                .onFocusChanged { rowFocusChanged(onTune, channel, programmes, focused, nowMs, it) }
                .focusable()
                .clickable { onRowOk(all, idx) }
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (channel.icon.isNotBlank()) {
                AsyncImage(
                    model = channel.icon,
                    contentDescription = channel.name,
                    modifier = Modifier.size(52.dp, 34.dp),
                    contentScale = ContentScale.Fit,
                )
                // The spacer comes only with an icon, so a channel with no icon starts its name at
                // the padding edge.
                Spacer(Modifier.width(8.dp))
            }
            Text(channel.name, color = textWhite, fontSize = 14.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))

        // timeline cell (right) -- real programme blocks
        Box(
            modifier = Modifier
                .width(timelineWidth)
                .fillMaxHeight()
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF081D42)),
        ) {
            if (programmes.isEmpty()) {
                // The filler spans the whole window and is marked as now. OK tunes the channel
                // with a null programme.
                GuideBlock("No guide info — OK to watch", windowStart, windowEnd,
                    windowStart, dpPerMin, isNow = true, isFiller = true,
                    onClick = { onTune(channel, null) },
                    onSecondary = { onRowOk(all, idx) })
            } else {
                // cursor is the end of the furthest block drawn so far. It starts at windowStart
                // so a gap before the first programme can be filled.
                var cursor = windowStart
                programmes.forEach { p ->
                    val s = max(p.start, windowStart); val e = min(p.stop, windowEnd)
                    // gaps longer than a minute get an empty filler block
                    if (s > cursor + 60_000) {
                        GuideBlock("", cursor, s, windowStart, dpPerMin,
                            isNow = false, isFiller = true, onClick = {}, onSecondary = {})
                    }
                    // The block is clipped to the window, but isNow tests the unclipped programme
                    // times.
                    GuideBlock(p.title, s, e, windowStart, dpPerMin,
                        isNow = p.start <= nowMs && nowMs < p.stop, isFiller = false,
                        onClick = { onTune(channel, p) },
                        onSecondary = { onProgrammeClick(p, nowMs, onRowOk, all, idx, onTune, channel) })
                    // max keeps cursor from moving back when a programme ends before an earlier
                    // one, which avoids false gaps from overlaps.
                    cursor = max(cursor, e)
                }
            }
            // NOW line over this row
            if (windowStart <= nowMs && nowMs < windowEnd) {
                // This is minutes since windowStart times dpPerMin. For example, 30 minutes in at
                // 4 dp per minute gives x = 120 dp.
                val x = ((nowMs - windowStart) / 60_000f) * dpPerMin
                Box(
                    modifier = Modifier
                        .offset(x = x.dp)
                        .width(2.dp)
                        .fillMaxHeight()
                        .background(brandOrange.copy(alpha = 0.85f)),
                )
            }
        }
    }
}
