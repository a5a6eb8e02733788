/*
 * Defines the app's dark navy-and-orange palette and the Material colour scheme built from it,
 * plus the shared composables that screens are built from. VellaLixTheme supplies the scheme, and
 * ScreenBackground fills the screen behind the content. FocusableRow keeps its own focus flag,
 * restyles itself from that flag, scrolls itself into view through bringIntoViewOnFocus, and
 * passes the flag to its content lambda. ChannelRowContent, ScreenTitle and HintBar draw text and
 * images in the palette colours.
 */
package com.vellalix.player.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.vellalix.player.data.Channel
import kotlinx.coroutines.launch

// App palette (navy panels, orange accents, sky-blue letters)
val NavyBg = Color(0xFF061634)
val NavyPanel = Color(0xFF0A2350)
val NavyPanelHi = Color(0xFF123468)
val BrandOrange = Color(0xFFF2760A)
val BrandOrangeHi = Color(0xFFFF9A3D)
val BrandSky = Color(0xFF43A5F5)
val TextWhite = Color(0xFFF5F8FF)
val TextDim = Color(0xFFA9BBD9)
val FocusRing = Color(0xFFFF9A3D)

// The same colours under the names the screens use. On the JVM their getters would share the
// upper-case names' getter names, hence the JvmName.
@get:JvmName("brandOrangeColor") val brandOrange = BrandOrange
@get:JvmName("brandOrangeHiColor") val brandOrangeHi = BrandOrangeHi
@get:JvmName("brandSkyColor") val brandSky = BrandSky
@get:JvmName("textWhiteColor") val textWhite = TextWhite
@get:JvmName("textDimColor") val textDim = TextDim
@get:JvmName("navyPanelColor") val navyPanel = NavyPanel
@get:JvmName("navyPanelHiColor") val navyPanelHi = NavyPanelHi
@get:JvmName("focusRingColor") val focusRing = FocusRing

/**
 * Only the primary, secondary, background and surface roles and their on-colours are set here;
 * every other role keeps the darkColorScheme default.
 */
private val scheme = darkColorScheme(
    primary = BrandOrange,
    secondary = BrandSky,
    background = NavyBg,
    onBackground = TextWhite,
    surface = NavyPanel,
    onSurface = TextWhite,
)

@Composable
fun VellaLixTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme, content = content)
}

/** Full-screen navy background wrapper. */
@Composable
fun ScreenBackground(content: @Composable () -> Unit) {
    // The navy fill covers the whole screen, and content is laid out from the top-left corner on
    // top of it.
    Box(
        Modifier.fillMaxSize().background(NavyBg),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/**
 * Scroll a focused row into view so selection is always visible with up/down,
 * even when a list is taller than the screen.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Modifier.bringIntoViewOnFocus(): Modifier {
    // The requester is remembered so the same instance stays attached to the node across
    // recompositions.
    val requester = remember { BringIntoViewRequester() }
    // bringIntoView is a suspend call, so it is launched in this composition-bound scope.
    // runCatching drops any exception it throws, so a failed scroll never escapes the focus
    // callback.
    val scope = rememberCoroutineScope()
    return this
        .bringIntoViewRequester(requester)
        .onFocusChanged { if (it.isFocused) scope.launch { runCatching { requester.bringIntoView() } } }
}

/**
 * Focusable, clickable row with an obviously larger orange focus ring.
 * `onKeyEvent` intercepts remote keys while this row is focused (return true to
 * consume). Auto-scrolls into view when focused.
 */
@Composable
fun FocusableRow(
    modifier: Modifier = Modifier,
    focused: Boolean = false,
    onFocused: () -> Unit = {},
    onKeyEvent: (androidx.compose.ui.input.key.KeyEvent) -> Boolean = { false },
    onClick: () -> Unit,
    content: @Composable (Boolean) -> Unit,
) {
    // The focused argument seeds the flag only on first composition, because remember has no key,
    // and it does not request focus. After that, only onFocusChanged changes the flag.
    val isFocused = remember { mutableStateOf(focused) }
    // Modifier order matters here. Clipping comes before the background so the fill is rounded.
    // Both focus callbacks sit ahead of clickable, which supplies the focus target they observe.
    // Padding comes last, so it insets the content inside the border and the click area.
    Box(
        modifier = modifier
            .bringIntoViewOnFocus()
            .clip(RoundedCornerShape(10.dp))
            .background(if (isFocused.value) NavyPanelHi else NavyPanel)
            .border(
                width = if (isFocused.value) 2.dp else 1.dp,
                color = if (isFocused.value) FocusRing else Color(0xFF1D3E74),
                shape = RoundedCornerShape(10.dp),
            )
            .onFocusChanged {
                // Writing the state recomposes the row, which updates its background, border width
                // and colour, and the Boolean passed to content.
                isFocused.value = it.isFocused
                // onFocused fires each time the row gains focus and never when it loses focus.
                if (it.isFocused) onFocused()
            }
            .onKeyEvent(onKeyEvent)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) { content(isFocused.value) }
}

/** A channel row: colored icon square with an image if available, else a letter. */
@Composable
fun ChannelRowContent(channel: Channel, isFavorite: Boolean, nowPlaying: String? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(64.dp, 40.dp).clip(RoundedCornerShape(6.dp))
                .background(Color(0xFF0D2C5E)),
            contentAlignment = Alignment.Center,
        ) {
            // isNotBlank means an icon value made only of spaces also falls back to the letter.
            if (channel.icon.isNotBlank()) {
                AsyncImage(
                    model = channel.icon,
                    contentDescription = channel.name,
                    modifier = Modifier.fillMaxSize().padding(4.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                // The fallback is the first character of the name, upper-cased, so "news" shows
                // "N".
                Text(channel.name.take(1).uppercase(), color = BrandSky, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the text column the width left after the icon and star. Long names
        // therefore ellipsize on one line, and the star stays at the right edge.
        Column(Modifier.weight(1f)) {
            Text(channel.name, color = TextWhite, fontSize = 19.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (nowPlaying != null) {
                // The line appears whenever nowPlaying is non-null, even if it is an empty string.
                Text("Now: $nowPlaying", color = TextDim, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The star is drawn only for favourites, so non-favourite rows give the text column the
        // full width.
        if (isFavorite) Text("★", color = BrandOrangeHi, fontSize = 22.sp)
    }
}

@Composable
fun ScreenTitle(title: String, subtitle: String? = null) {
    Column {
        Text(title, color = TextWhite, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        // With a null subtitle, only the title line is drawn.
        if (subtitle != null) Text(subtitle, color = TextDim, fontSize = 16.sp)
    }
}

@Composable
fun HintBar(text: String) {
    // The top padding keeps the hint 10dp clear of whatever sits above it.
    Text(text, color = TextDim, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp))
}
