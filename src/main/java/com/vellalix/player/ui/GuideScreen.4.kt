package com.vellalix.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vellalix.player.data.Channel
import com.vellalix.player.data.Programme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * SimpleDateFormat keeps mutable state and is not thread-safe, and every block shares this one
 * instance. Locale.US keeps the AM/PM marker in English, and times show in the device's default
 * time zone.
 */
private val timeFmt = SimpleDateFormat("h:mm a", Locale.US)

private fun onRowFocus(
    onRowFocused: (Channel, Programme?) -> Unit,
    channel: Channel,
    programmes: List<Programme>,
    focusState: MutableState<Boolean>,
    nowUtcMillis: Long,
    states: FocusState
) {
    // Set before the early return so that losing focus also clears the row highlight.
    focusState.value = states.isFocused
    if (!states.isFocused) return

    // Intervals are half-open, so a programme whose stop equals now is no longer current.
    val currentProgramme = programmes.firstOrNull {
        nowUtcMillis >= it.start && nowUtcMillis < it.stop
    }

    // Falls back to the first listed programme when nothing is airing; the value is null only for
    // an empty list.
    val selectedProgramme = currentProgramme ?: programmes.firstOrNull()
    onRowFocused(channel, selectedProgramme)
}

private fun onProgrammeTap(
    programme: Programme,
    nowUtcMillis: Long,
    onProgrammeClick: (List<Programme>, Int) -> Unit,
    programmes: List<Programme>,
    programmeIndex: Int,
    onFutureProgrammeClick: (Channel, Programme) -> Unit,
    channel: Channel
) {
    // Uses the same half-open test; anything not airing now, past or future, goes to the future
    // handler.
    val isCurrent = nowUtcMillis >= programme.start && nowUtcMillis < programme.stop
    if (isCurrent) {
        onProgrammeClick(programmes, programmeIndex)
    } else {
        onFutureProgrammeClick(channel, programme)
    }
}

private fun forwardRowIndex(onProgrammeFocused: (List<Programme>, Int) -> Unit, programmes: List<Programme>, programmeIndex: Int) {
    onProgrammeFocused(programmes, programmeIndex)
}

private fun forwardListIndex(onProgrammeFocused: (List<Programme>, Int) -> Unit, programmes: List<Programme>, programmeIndex: Int) {
    onProgrammeFocused(programmes, programmeIndex)
}

@Composable
private fun GuideBlock(
    title: String,
    startUtcMillis: Long,
    stopUtcMillis: Long,
    windowStart: Long,
    pxPerMinute: Float,
    isCurrent: Boolean,
    isPlaceholder: Boolean,
    onFocused: () -> Unit,
    onClick: () -> Unit
) {
    // Blocks with zero or negative duration draw nothing.
    if (stopUtcMillis <= startUtcMillis) return
    // Position and width scale with minutes relative to the guide window start
    val xDp = (((startUtcMillis - windowStart) / 60000f) * pxPerMinute).dp
    val widthDp = ((stopUtcMillis - startUtcMillis) / 60000f * pxPerMinute).dp
    // At 4 per minute, anything shorter than 45 seconds is skipped.
    if (widthDp < 3.dp) return

    val focusState = remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .offset(x = xDp, y = 0.dp)
            .width(widthDp)
            .fillMaxHeight()
            .padding(1.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(
                when {
                    // The placeholder colour is checked first, so it wins over the focus colour.
                    isPlaceholder -> Color(0xFF0A2350)
                    focusState.value -> navyPanelHi
                    isCurrent -> Color(0xFF14386E)
                    else -> navyPanel
                }
            )
            .border(
                width = if (focusState.value) 2.dp else if (isCurrent && !isPlaceholder) 1.dp else 0.5.dp,
                color = if (focusState.value) focusRing
                else if (isCurrent && !isPlaceholder) brandOrange
                else Color(0xFF1D3E74),
                shape = RoundedCornerShape(6.dp)
            )
            .onFocusChanged {
                focusState.value = it.isFocused
                if (it.isFocused) onFocused()
            }
            .then(
                if (isPlaceholder && title.isEmpty())
                    Modifier
                else
                    Modifier.focusable()
            )
            .clickable(enabled = !isPlaceholder || title.isNotEmpty(), onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp)
    ) {
        if (title.isNotEmpty()) {
            Column {
                Text(
                    title,
                    color = if (isCurrent && !isPlaceholder) Color.White else textWhite,
                    fontSize = 13.5.sp,
                    fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    "${timeFmt.format(Date(startUtcMillis))} – ${timeFmt.format(Date(stopUtcMillis))}",
                    color = textDim,
                    fontSize = 11.sp,
                    maxLines = 1
                )
            }
        }
    }
}
