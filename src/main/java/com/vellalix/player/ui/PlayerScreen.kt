/*
 * Plays one channel at a time from a list in full screen, on a single tile taken from a
 * PlayerPool, and shows a buffering spinner, an error message and an info bar with EPG now/next
 * above the video. The tile's callbacks write into the screen's state, and that state decides what
 * is drawn. Key presses change the index through zap, which restarts playback and bumps barTick.
 * Each change to barTick restarts the timer that hides the bar. When the screen leaves
 * composition, the pool is released and the keep-screen-on flag is cleared.
 */
package com.vellalix.player.ui

import android.app.Activity
import android.view.KeyEvent
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.vellalix.player.data.Channel
import com.vellalix.player.data.EpgStore
import com.vellalix.player.data.Telemetry
import com.vellalix.player.data.XtreamClient
import com.vellalix.player.player.PlayerPool
import kotlinx.coroutines.delay

/**
 * Single full-screen channel player. Zap with D-pad up/down, media next/previous
 * or channel up/down; OK / Enter / play-pause toggles pause. The screen is kept
 * on while the player is shown.
 */
@OptIn(UnstableApi::class)
@Composable
fun PlayerScreen(
    client: XtreamClient,
    epg: EpgStore,
    telemetry: Telemetry,
    channels: List<Channel>,
    initialIndex: Int,
) {
    val ctx = LocalContext.current
    // Clamps the start index: initialIndex 10 with 3 channels gives 2. An empty list gives
    // coerceIn(0, 0), so 0, and nothing is played or drawn.
    var index by remember { mutableIntStateOf(initialIndex.coerceIn(0, (channels.size - 1).coerceAtLeast(0))) }
    var showBar by remember { mutableStateOf(true) }
    var barTick by remember { mutableIntStateOf(0) } // poke to re-show + restart hide timer
    var buffering by remember { mutableStateOf(true) }
    var errorText by remember { mutableStateOf<String?>(null) }
    val focusRequester = remember { FocusRequester() }

    val pool = remember { PlayerPool(ctx, client, telemetry) }
    // One tile lives for the whole screen, and its player is attached to the PlayerView below.
    val tile = remember { pool.createTile() }

    // Runs once, keyed on Unit. The callbacks are set before the first play so the first buffering
    // and error reports reach state. Later changes to channels do not restart playback here.
    LaunchedEffect(Unit) {
        tile.onBuffering = { buffering = it }
        tile.onError = { errorText = it }
        tile.onPlaying = { errorText = null }
        if (channels.isNotEmpty()) {
            tile.play(channels[index])
            showBar = true
            // Bumping barTick starts the first hide countdown.
            barTick++
        }
        // Wrapped so that failing to take focus does not throw out of the effect.
        runCatching { focusRequester.requestFocus() }
    }
    DisposableEffect(Unit) {
        onDispose { pool.releaseAll() }
    }
    // keep the screen on for as long as the player is open
    DisposableEffect(Unit) {
        // If the context is not an Activity, win is null and no flag is set.
        val win = (ctx as? Activity)?.window
        win?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            win?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // Callers pass an index already wrapped into range. The old error is cleared so that a
    // previous channel's message does not hide the new spinner.
    fun zap(newIndex: Int) {
        if (channels.isEmpty()) return
        index = newIndex
        errorText = null
        tile.play(channels[newIndex])
        showBar = true
        barTick++
    }

    // auto-hide the info bar after ~4.5s of no input; any poke keeps it up
    LaunchedEffect(barTick) {
        // A new barTick cancels the running delay and starts a fresh 4.5 s wait. Nothing happens
        // while the bar is hidden.
        if (showBar) { delay(4500); showBar = false }
    }

    // Null when the list is empty, which suppresses the info bar.
    val current = channels.getOrNull(index)

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (e.key) {
                    // Wraps forward: with 5 channels, index 4 gives 5 % 5 = 0. coerceAtLeast(1)
                    // avoids division by zero on an empty list, where zap returns early anyway.
                    Key.DirectionUp, Key.MediaNext -> { zap((index + 1) % channels.size.coerceAtLeast(1)); true }
                    Key.DirectionDown, Key.MediaPrevious -> {
                        // Adding size keeps the dividend non-negative, because Kotlin's % keeps
                        // the sign of the dividend: with index 0 and 5 channels, (0 - 1 + 5) % 5 =
                        // 4.
                        zap((index - 1 + channels.size) % channels.size.coerceAtLeast(1)); true
                    }
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter, Key.MediaPlayPause -> {
                        // Returning true consumes the key so it does not reach other handlers.
                        tile.togglePause(); showBar = true; barTick++; true
                    }
                    // native ChannelUp(166)/ChannelDown(167)
                    else -> when (e.nativeKeyEvent.keyCode) {
                        // Checked against raw key codes only for keys the Compose Key cases above
                        // did not match.
                        KeyEvent.KEYCODE_CHANNEL_UP -> { zap((index + 1) % channels.size.coerceAtLeast(1)); true }
                        KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                            zap((index - 1 + channels.size) % channels.size.coerceAtLeast(1)); true
                        }
                        else -> false
                    }
                }
            },
    ) {
        // the video
        AndroidView(
            factory = { PlayerView(it).apply {
                // The built-in controller and spinner are off, so the Compose overlay is the only
                // UI. Non-focusable keeps key events on the Box.
                player = tile.player; useController = false; isFocusable = false; setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
            }},
            modifier = Modifier.fillMaxSize(),
        )

        // The spinner is hidden whenever an error message is shown.
        if (buffering && errorText == null) {
            CircularProgressIndicator(Modifier.align(Alignment.Center).size(56.dp), color = BrandOrange)
        }
        errorText?.let {
            Box(Modifier.align(Alignment.Center).padding(48.dp), contentAlignment = Alignment.Center) {
                Text(it, color = TextWhite, fontSize = 20.sp)
            }
        }

        // info bar (bottom) — channel name + EPG now/next, auto-hide
        if (showBar && current != null) {
            // memoized per channel and bar refresh so recompositions don't repeat the EPG lookup
            val (now, next) = remember(current.streamId, barTick) {
                // A blank epgId skips the lookup, and the pair of nulls renders neither the Now
                // line nor the Next line.
                if (current.epgId.isBlank()) null to null else epg.nowNext(current.epgId)
            }
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .padding(36.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(androidx.compose.ui.graphics.Color(0xCC061634))
                    .padding(20.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Without an icon, the image and its spacer are both left out, so the text
                    // starts at the bar's edge.
                    if (current.icon.isNotBlank()) {
                        AsyncImage(
                            model = current.icon, contentDescription = current.name,
                            modifier = Modifier.size(84.dp, 52.dp),
                            contentScale = ContentScale.Fit,
                        )
                        Spacer(Modifier.width(16.dp))
                    }
                    Column {
                        // The position shown is 1-based, so index 0 appears as 1.
                        Text("${index + 1}  •  ${current.name}", color = TextWhite,
                            fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        now?.let { Text("Now: ${it.title}", color = TextDim, fontSize = 17.sp) }
                        next?.let { Text("Next: ${it.title}", color = TextDim, fontSize = 17.sp) }
                    }
                }
                // Static help text shown each time the bar is visible.
                Text(
                    "Channel ↑↓ to change  •  OK = pause  •  Back = channel list",
                    color = TextDim, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp),
                )
            }
        }
    }
}
