package com.vellalix.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vellalix.player.data.Channel
import com.vellalix.player.data.EpgStore
import com.vellalix.player.data.Programme
import java.util.Date

// ---------------------------------------------------------------------------
// Program guide grid
// ---------------------------------------------------------------------------

private val timeFmt = java.text.SimpleDateFormat("h:mm a", java.util.Locale.US)

private val guideChgr = 196.dp
private val guideSpacing = 8.dp

@Composable
private fun GuideGrid(
    channels: List<Channel>,
    epg: EpgStore,
    epgTick: Int,
    windowStart: Long,
    onFocusBlock: (Channel, Programme?) -> Unit,
    onPlay: (List<Channel>, Int) -> Unit
) {
    // The window is two hours, 7,200,000 ms. The divisor 120 in pxPerMin and the last header
    // offset both assume this length.
    val windowMs = 2 * 60 * 60_000L
    val windowEnd = windowStart + windowMs
    val now = System.currentTimeMillis()

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Grid width is what remains after the channel column and spacing, with a floor of 160.dp.
        // For example, 960.dp wide gives 960 − 196 − 8 = 756.dp, so 6.3.dp per minute.
        val gWidth = (maxWidth - guideChgr - guideSpacing).coerceAtLeast(160.dp)
        val pxPerMin = gWidth / 120f

        Column(Modifier.fillMaxSize()) {
            // Time headers, aligned over a fixed left spacer for the channel column
            Row(Modifier.fillMaxWidth()) {
                Spacer(Modifier.width(guideChgr + guideSpacing))
                Box(Modifier.width(gWidth).height(22.dp)) {
                    // Offsets are in minutes. The 120 label starts at the grid's right edge.
                    listOf(0L, 30L, 60L, 90L, 120L).forEach { off ->
                        val t = windowStart + off * 60_000L
                        Text(
                            timeFmt.format(Date(t)),
                            color = TextDim,
                            fontSize = 12.sp,
                            modifier = Modifier.offset(x = pxPerMin * off.toFloat())
                        )
                    }
                }
            }
            // Channel rows
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Compose requires lazy item keys to be unique, so every streamId in channels must
                // be distinct.
                itemsIndexed(channels, key = { _, c -> c.streamId }) { _, ch ->
                    // Re-read this channel's programmes whenever the EPG tick changes
                    val progs = remember(ch.streamId, epgTick) { epg.programmes(ch.streamId).value }
                        .filter { it.end > windowStart && it.start < windowEnd }
                    // If now is before the window, the marker is clamped to the left edge. After
                    // windowEnd it is not clamped, so its offset goes past gWidth.
                    val nowMins = ((now - windowStart).coerceAtLeast(0L) / 60_000f)
                    val nowPx = nowMins * pxPerMin
                    Row(Modifier.fillMaxWidth().height(ROW_HEIGHT), verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.width(guideChgr).fillMaxHeight()
                                .clickable { onPlay(channels, channels.indexOf(ch)) }.padding(6.dp)
                        ) { Text(ch.name, color = TextPrimary, maxLines = 2, fontSize = 13.sp) }
                        Spacer(Modifier.width(4.dp))
                        Box(Modifier.width(gWidth).fillMaxHeight().background(Color(0xFF14141A))) {
                            // Later children of the Box draw on top, so programme blocks paint
                            // over this now marker.
                            Box(Modifier.offset(x = nowPx).width(2.dp).fillMaxHeight().background(AccentBlue).alpha(0.85f))
                            progs.forEach { p ->
                                val ps = p.start.coerceAtLeast(windowStart)
                                val pe = p.end.coerceAtMost(windowEnd)
                                val left = (ps - windowStart) / 60_000f * pxPerMin
                                // Blocks are at least 4.dp wide so very short or edge-clipped
                                // programmes still get a visible, clickable box.
                                val w = (((pe - ps) / 60_000f) * pxPerMin).coerceAtLeast(4.dp)
                                // Width is set before the offset. The offset only shifts the block
                                // and does not change its measured size.
                                Box(
                                    Modifier.width(w).offset(x = left).fillMaxHeight()
                                      .padding(horizontal = 2.dp, vertical = 3.dp)
                                      .clip(RoundedCornerShape(4.dp))
                                      .background(Color(0xFF22222B))
                                      .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(4.dp))
                                      .clickable { onPlay(channels, channels.indexOf(ch)) }
                                      .padding(6.dp).onFocusChanged { if (it.isFocused) onFocusBlock(ch, p) }
                                ) {
                                    Column(verticalArrangement = Arrangement.Top) {
                                        Text(p.title, color = TextPrimary, maxLines = 1, fontSize = 12.sp)
                                        Spacer(Modifier.weight(1f))
                                        // These times are the unclipped programme times, so they
                                        // can fall outside the window.
                                        Text(
                                            "${timeFmt.format(Date(p.start))} – ${timeFmt.format(Date(p.end))}",
                                            color = TextDim, maxLines = 1, fontSize = 10.sp
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
