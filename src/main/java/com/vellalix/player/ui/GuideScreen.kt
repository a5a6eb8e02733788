/*
 * Builds the TV guide screen: a category rail on the left, and on the right a preview pane above
 * either a two-hour programme grid or a channel list. GuideScreen owns the state: categories, the
 * selected category and its channels, the grid's window start, the preview channel and programme,
 * and an EPG tick counter. That state flows down into GuideGrid, GuideRow and GuideBlock, and
 * focus and click callbacks flow back up. Focusing a row or block updates the preview. OK on a
 * live block or a channel cell calls onPlay with the channel list and index, while OK on any other
 * block only previews it. The category load runs first; it selects a category, which starts the
 * channel load, and only then does the EPG refresh run and bump the tick.
 */
package com.vellalix.player.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.vellalix.player.data.Category
import com.vellalix.player.data.Channel
import com.vellalix.player.data.EpgStore
import com.vellalix.player.data.Prefs
import com.vellalix.player.data.Programme
import com.vellalix.player.data.XtreamClient
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Width in dp of the grid's channel column; guideChannelWidth is built from it, and GuideRow draws
 * its channel cell at the same 196 dp so the time header lines up with the blocks.
 */
private const val CHANNEL_CELL_W = 196
private const val ROW_HEIGHT = 64
private const val WINDOW_MINUTES = 120L

/**
 * Locale.US keeps day names and AM/PM in English whatever the device locale is.
 * Gives 12-hour times in the device's default time zone, e.g. a start of 21:05 local formats as
 * "9:05 PM". Locale.US fixes the AM/PM markers regardless of device language.
 * SimpleDateFormat keeps mutable state and is not thread-safe, and every block shares this one
 * instance. Locale.US keeps the AM/PM marker in English, and times show in the device's default
 * time zone.
 */
private val timeFmt = SimpleDateFormat("h:mm a", Locale.US)
/**
 * Formats as abbreviated day name, month name and day-of-month, in the device's default time zone;
 * it is shared the same way as timeFmt.
 */
private val dayFmt = SimpleDateFormat("EEE, MMM d", Locale.US)

/**
 * Rounds down to the start of the half hour in the device's time zone and keeps the hour, e.g.
 * 21:47:12.345 becomes 21:30:00.000 and 21:12 becomes 21:00.
 */
private fun alignToHalfHour(ts: Long): Long = Calendar.getInstance().apply {
    timeInMillis = ts; set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    set(Calendar.MINUTE, if (get(Calendar.MINUTE) >= 30) 30 else 0)
}.timeInMillis

// Midnight of the day offsetDays away from today.
private fun dayStart(offsetDays: Int): Long = Calendar.getInstance().apply {
    // Days are added before the time fields are zeroed, so Calendar handles month and year
    // rollover (an offset of -1 on the 1st lands on the previous month's last day).
    add(Calendar.DAY_OF_YEAR, offsetDays)
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

// Loads the categories and channels and lays out the header, the chips, the category rail and the grid.
@Composable
fun GuideScreen(client: XtreamClient, prefs: Prefs, epg: EpgStore, onPlay: (List<Channel>, Int) -> Unit) {
    // Null means the category load has not finished, which lets the rail tell "Loading…" apart
    // from an empty list.
    var categories by remember { mutableStateOf<List<Category>?>(null) }
    var selectedCat by remember { mutableStateOf<Category?>(null) }
    // Null while the selected category's channels load; it is reset to null on every category
    // change so old channels are not shown under a new category.
    var channels by remember { mutableStateOf<List<Channel>?>(null) }
    // Both loads write this. The rail shows it only while categories is still null.
    var loadError by remember { mutableStateOf<String?>(null) }
    var showChannelList by remember { mutableStateOf(false) }   // "Channel List" tab off by default = show guide
    // Bumped once after the EPG refresh; GuideRow uses it as a remember key, so each row re-reads
    // its programmes from the store.
    var epgTick by remember { mutableIntStateOf(0) }
    // Start of the grid's two-hour window. It begins at the current half hour and is moved by the
    // range and day chips.
    var time by remember { mutableLongStateOf(alignToHalfHour(System.currentTimeMillis())) }
    // Set by the channel load (first channel) and by focus callbacks from the grid; PreviewPane
    // renders it.
    var previewChannel by remember { mutableStateOf<Channel?>(null) }
    var previewProg by remember { mutableStateOf<Programme?>(null) }

    // Runs once when the screen enters composition. Every category's channels are loaded one after
    // another only to collect EPG ids, so N categories mean N loadChannels calls before the
    // refresh starts.
    LaunchedEffect(Unit) {
        runCatching { client.loadCategories() }
            .onSuccess { cats ->
                categories = cats
                // Keeps an existing selection. Setting it starts the selectedCat effect below,
                // which loads that category's channels.
                if (selectedCat == null) selectedCat = cats.firstOrNull()
                // Collect the EPG ids of every category; a category that fails to load is skipped.
                runCatching {
                    // A set, so ids shared by channels in several categories are passed once;
                    // blank ids are never added.
                    val epgIds = HashSet<String>()
                    for (c in cats) runCatching {
                        client.loadChannels(c.id).forEach { ch -> if (ch.epgId.isNotBlank()) epgIds.add(ch.epgId) }
                    }
                    // epgTick is incremented only if this call returns without throwing.
                    epg.refreshIfStale(client.epgUrl(), epgIds)
                    epgTick++
                }
            }
            .onFailure { loadError = "Couldn't load the channel guide. Check your connection." }
    }

    // Keyed on the selection, so each change relaunches the effect, and Compose cancels the
    // previous run's coroutine first.
    LaunchedEffect(selectedCat) {
        val cat = selectedCat ?: return@LaunchedEffect
        channels = null
        runCatching { client.loadChannels(cat.id) }
            .onSuccess { list ->
                channels = list
                previewChannel = list.firstOrNull()
                // With an empty list both preview values become null and the pane shows its "Pick
                // a show" prompt.
                previewProg = list.firstOrNull()?.let { epg.nowNext(it.epgId).first }   // preview the now show up front
            }
            .onFailure { loadError = "Couldn't load these channels. Check your connection." }
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 20.dp)) {
        // Title + segmented Guide / Channel List toggle + date.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("TV Guide", color = textWhite, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(28.dp))
            Chip("Guide", !showChannelList) { showChannelList = false }
            Spacer(Modifier.width(10.dp))
            Chip("Channel List", showChannelList) { showChannelList = true }
            Spacer(Modifier.weight(1f))
            // Shows the day of the window start, so it changes when the 2h chips cross midnight.
            Text(dayFmt.format(Date(time)), color = textDim, fontSize = 16.sp)
        }
        Spacer(Modifier.height(12.dp))

        // weight(1f) gives the rail and content whatever height remains after the header row and
        // the hint bar.
        Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // ---- Category rail (persistent) ----
            Column(modifier = Modifier.width(228.dp).fillMaxHeight()) {
                when {
                    loadError != null && categories == null -> Text(loadError!!, color = brandOrangeHi, fontSize = 15.sp)
                    categories == null -> Text("Loading…", color = textDim, fontSize = 15.sp)
                    else -> {
                        // Put focus on the category rail on entry.
                        val railFocus = remember { FocusRequester() }
                        // requestFocus throws if the requester is not yet attached to a node;
                        // runCatching swallows that so entering the screen cannot crash.
                        LaunchedEffect(Unit) { runCatching { railFocus.requestFocus() } }
                        LazyColumn(
                            contentPadding = PaddingValues(vertical = 4.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Selection compares ids, not instances, so highlighting survives a
                            // reload. Only item 0 carries railFocus.
                            itemsIndexed(categories!!) { i, cat ->
                                val selected = selectedCat?.id == cat.id
                                Text(
                                    cat.name,
                                    color = if (selected) textWhite else textDim,
                                    fontSize = 16.sp,
                                    maxLines = 1,
                                    modifier = Modifier
                                        .then(if (i == 0) Modifier.focusRequester(railFocus) else Modifier)
                                        .clickable { selectedCat = cat }
                                        .padding(horizontal = 10.dp, vertical = 11.dp),
                                )
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.width(16.dp))

            // ---- Right side: preview + guide grid / channel list ----
            Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                PreviewPane(previewChannel, previewProg)
                Spacer(Modifier.height(10.dp))
                if (showChannelList) {
                    // Both modes keep the preview pane above them; ChannelList gets the full
                    // channel list and forwards plays to onPlay unchanged.
                    if (channels == null) LoadingBox("Loading channels…") else ChannelList(channels!!, prefs, epg) { list, idx -> onPlay(list, idx) }
                } else {
                    // Guide grid: 2h/now range buttons + Yesterday/Today/Tomorrow day chips above the EPG.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Shifts the window by 7,200,000 ms without realigning, so a window on a
                        // half hour stays on one.
                        Chip("◀ 2h", false) { time -= 2 * 3_600_000L }
                        Spacer(Modifier.width(8.dp))
                        // Now and Today both snap back to the current half hour.
                        Chip("Now", false) { time = alignToHalfHour(System.currentTimeMillis()) }
                        Spacer(Modifier.width(8.dp))
                        Chip("2h ▶", false) { time += 2 * 3_600_000L }
                        Spacer(Modifier.width(20.dp))
                        // Yesterday's midnight plus 12 hours, i.e. a noon-to-2 PM window
                        // yesterday.
                        Chip("Yesterday", false) { time = dayStart(-1) + 12 * 3_600_000L }
                        Spacer(Modifier.width(8.dp))
                        Chip("Today", false) { time = alignToHalfHour(System.currentTimeMillis()) }
                        Spacer(Modifier.width(8.dp))
                        // Tomorrow's midnight, giving a midnight-to-2 AM window.
                        Chip("Tomorrow", false) { time = dayStart(1) }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Three states: still loading (null), an empty category, or the grid.
                    if (channels == null) LoadingBox("Loading channels…")
                    else if (channels!!.isEmpty()) LoadingBox("No channels in this category.")
                    else GuideGrid(channels!!, epg, epgTick, time, { ch, programme -> previewChannel = ch; previewProg = programme }, onPlay)
                }
            }
        }
        HintBar("OK on a live show = Watch  •  OK on the channel name = Watch now  •  → in Channel List = Favorite  •  Back = Home")
    }
}

/**
 * Pill button. The background gives selected priority over focused over plain, and the border
 * follows focus only. onFocusChanged sits before clickable so it sees the focus of clickable's own
 * focus target.
 */
@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Box(
        Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(
                if (selected) brandOrange
                else if (focused) navyPanelHi else navyPanel
            )
            .border(1.dp, if (focused) focusRing else Color(0xFF1D3E74), RoundedCornerShape(16.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 6.dp)
    ) {
        Text(
            label,
            color = if (selected) Color.White else textWhite,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Shared rounded shape for CategoryRow's clip and border.
 */
private val R6 = RoundedCornerShape(6.dp)

/**
 * Category button: selection shows as bold orange text, and only focus changes the background and
 * border. The caller's modifier is applied before fillMaxWidth and the rest of the chain.
 */
@Composable
fun CategoryRow(
    category: Category,
    isSelected: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val bg = when {
        focused -> navyPanelHi
        isSelected -> navyPanel
        else -> navyPanel
    }
    Box(
        modifier
            .fillMaxWidth()
            .clip(R6)
            .background(bg)
            .border(1.dp, if (focused) focusRing else navyPanel, R6)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Text(category.name, color = if (isSelected) brandOrange else textWhite, fontSize = 14.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal, softWrap = false)
    }
}

/**
 * Shows the query, or a placeholder when it is blank, and can take focus. It never calls onChange
 * and has no click or key handling.
 */
@Composable
private fun SearchBar(query: String, onChange: (String) -> Unit) {
    // Read-only display of the current filter text.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(navyPanel)
            .border(1.dp, navyPanel, RoundedCornerShape(8.dp))
            .focusable()
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Text(
            text = if (query.isBlank()) "Rechercher…" else query,
            color = if (query.isBlank()) textDim else textWhite,
            fontSize = 15.sp,
            softWrap = false,
        )
    }
}

// ---------------------------------------------------------------------------
// Program guide grid
// ---------------------------------------------------------------------------

private val guideChannelWidth = CHANNEL_CELL_W.dp
/**
 * Matches the 8 dp spacer GuideRow puts between the channel cell and the timeline, so header
 * offsets line up with the blocks.
 */
private val guideSpacing = 8.dp

/**
 * Lays out a fixed two-hour window. With a maxWidth of 1000 dp, gWidth is 1000-196-8 = 796 dp and
 * pxPerMin is about 6.63 dp per minute, so a 30-minute block is about 199 dp wide. The timeline
 * never goes below 160 dp.
 */
@Composable
private fun GuideGrid(
    channels: List<Channel>,
    epg: EpgStore,
    epgTick: Int,
    windowStart: Long,
    onFocusBlock: (Channel, Programme?) -> Unit,
    onPlay: (List<Channel>, Int) -> Unit
) {
    val windowMs = 2 * 60 * 60_000L
    val windowEnd = windowStart + windowMs
    // The clock is read once per composition; live highlighting and the NOW line move only when
    // the grid recomposes.
    val now = System.currentTimeMillis()

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val gWidth = (maxWidth - guideChannelWidth - guideSpacing).coerceAtLeast(160.dp)
        val pxPerMin = gWidth / 120f

        Column(Modifier.fillMaxSize()) {
            // Time headers, aligned over a fixed left spacer for the channel column
            Row(Modifier.fillMaxWidth()) {
                Spacer(Modifier.width(guideChannelWidth + guideSpacing))
                Box(Modifier.width(gWidth).height(22.dp)) {
                    // Five labels at 0, 30, 60, 90 and 120 minutes. Each is offset by minutes ×
                    // dp-per-minute, so the last one starts at the timeline's right edge.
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
                // Keying by streamId ties each row's remembered state (focus flag, programme list)
                // to its channel when the list changes; LazyColumn requires these keys to be
                // unique.
                itemsIndexed(channels, key = { _, c -> c.streamId }) { idx, ch ->
                    // Each row is a GuideRow: the channel cell, then the programme blocks in the window.
                    GuideRow(ch, idx, channels, epg, epgTick, windowStart, windowEnd, now, pxPerMin.value, gWidth, onFocusBlock, onPlay)
                }
            }
        }
    }
}

/** Detail panel: channel logo and name, plus programme info. */
@Composable
private fun PreviewPane(channel: Channel?, programme: Programme?) {
    // Fixed 86 dp height, so the grid below does not shift as content changes.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(86.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(navyPanel)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // return@Row ends the row's content early, leaving only the prompt.
        if (channel == null) {
            Text("Pick a show to see details.", color = textDim, fontSize = 16.sp)
            return@Row
        }
        // The logo and its gap are drawn only when there is an icon URL.
        if (channel.icon.isNotBlank()) {
            AsyncImage(
                model = channel.icon,
                contentDescription = channel.name,
                modifier = Modifier.size(width = 84.dp, height = 52.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.width(14.dp))
        }
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    channel.name,
                    color = textWhite,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The LIVE badge shows when the current time falls in [start, stop); the clock is
                // read at composition.
                if (programme != null && programme.start <= System.currentTimeMillis()
                    && System.currentTimeMillis() < programme.stop
                ) {
                    Spacer(Modifier.width(10.dp))
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(brandOrange)
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                    ) { Text("LIVE", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                }
            }
            if (programme != null) {
                // Shows the range and title, e.g. "9:00 PM – 10:00 PM   News"; the description
                // line appears only when non-blank.
                Text(
                    "${timeFmt.format(Date(programme.start))} – ${timeFmt.format(Date(programme.stop))}   ${programme.title}",
                    color = brandSky,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (programme.desc.isNotBlank()) {
                    Text(
                        programme.desc,
                        color = textDim,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            } else {
                Text("No guide info for this time.", color = textDim, fontSize = 14.sp)
            }
        }
    }
}

/**
 * One channel row. dpPerMin is a raw dp-per-minute float, and onTune / onRowOk are GuideScreen's
 * preview setter and onPlay.
 */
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
        // Keeps programmes that overlap the window at all. For a 20:00–22:00 window, 19:30–20:30
        // is kept, while 19:00–20:00 and 22:00–23:00 are dropped. windowEnd is not a remember key;
        // GuideGrid derives it from windowStart.
        if (channel.epgId.isBlank()) emptyList()
        else store.programmes(channel.epgId).filter { it.stop > windowStart && it.start < windowEnd }
    }

    // 64 dp row; the blocks inside fill this height.
    Row(
        modifier = Modifier.fillMaxWidth().height(64.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // channel cell (left)
        val focused = remember { mutableStateOf(false) }
        // onFocusChanged sits before clickable so it sees this cell's own focus changes. The local
        // focused flag drives only the background and border.
        Row(
            modifier = Modifier
                .width(196.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(8.dp))
                .background(if (focused.value) navyPanelHi else navyPanel)
                .border(if (focused.value) 2.dp else 1.dp,
                    if (focused.value) focusRing else Color(0xFF1D3E74), RoundedCornerShape(8.dp))
                .onFocusChanged { onRowFocus(onTune, channel, programmes, focused, nowMs, it) }
                .clickable { onRowOk(all, idx) }
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The logo and spacer are skipped for blank icon URLs, so the name then starts at the
            // cell's left padding.
            if (channel.icon.isNotBlank()) {
                AsyncImage(
                    model = channel.icon,
                    contentDescription = channel.name,
                    modifier = Modifier.size(52.dp, 34.dp),
                    contentScale = ContentScale.Fit,
                )
                Spacer(Modifier.width(8.dp))
            }
            Text(channel.name, color = textWhite, fontSize = 14.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // Same 8 dp as guideSpacing, so blocks line up under the time header.
        Spacer(Modifier.width(8.dp))

        // timeline cell (right) -- real programme blocks
        Box(
            modifier = Modifier
                .width(timelineWidth)
                .fillMaxHeight()
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF081D42)),
        ) {
            // With no programmes, one placeholder covers the whole window. Its non-empty title
            // keeps it clickable, and focusing it previews the channel with no programme.
            if (programmes.isEmpty()) {
                GuideBlock("No guide info — OK to watch", windowStart, windowEnd,
                    windowStart, dpPerMin, isCurrent = true, isPlaceholder = true,
                    onFocused = { onTune(channel, null) },
                    onClick = { onRowOk(all, idx) })
            } else {
                // cursor marks where the last drawn block ended; s and e clip each programme to
                // the window. Example: window 20:00–22:00 and a first show 20:10–21:00 give a
                // filler 20:00–20:10, then the block, and cursor becomes 21:00. A gap of one
                // minute or less gets no filler.
                var cursor = windowStart
                programmes.forEach { p ->
                    val s = max(p.start, windowStart); val e = min(p.stop, windowEnd)
                    // gaps longer than a minute get an empty filler block
                    if (s > cursor + 60_000) {
                        // Gap filler: an empty title and isPlaceholder disable its clickable, and
                        // its callbacks do nothing.
                        GuideBlock("", cursor, s, windowStart, dpPerMin,
                            isCurrent = false, isPlaceholder = true, onFocused = {}, onClick = {})
                    }
                    // Live status uses the programme's unclipped start and stop, not the clipped s
                    // and e.
                    GuideBlock(p.title, s, e, windowStart, dpPerMin,
                        isCurrent = p.start <= nowMs && nowMs < p.stop, isPlaceholder = false,
                        onFocused = { onTune(channel, p) },
                        onClick = { onProgrammeTap(p, nowMs, onRowOk, all, idx, onTune, channel) })
                    // max keeps cursor from moving back when a programme ends before an earlier
                    // one did.
                    cursor = max(cursor, e)
                }
            }
            // NOW line over this row
            if (windowStart <= nowMs && nowMs < windowEnd) {
                // Minutes since window start times dp per minute, e.g. 75 minutes at 6.63 dp/min
                // is about 497 dp. It is drawn after the blocks, so it sits on top of them.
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

/**
 * Mirrors focus into the cell's flag both ways, and reports only on focus gain. It previews the
 * programme airing at nowUtcMillis, or else the first one in the window, or null when the row has
 * none.
 */
private fun onRowFocus(
    onRowFocused: (Channel, Programme?) -> Unit,
    channel: Channel,
    programmes: List<Programme>,
    focusState: MutableState<Boolean>,
    nowUtcMillis: Long,
    states: FocusState
) {
    focusState.value = states.isFocused
    if (!states.isFocused) return

    val currentProgramme = programmes.firstOrNull {
        nowUtcMillis >= it.start && nowUtcMillis < it.stop
    }

    val selectedProgramme = currentProgramme ?: programmes.firstOrNull()
    onRowFocused(channel, selectedProgramme)
}

/**
 * A programme airing at nowUtcMillis plays the row's channel through the first callback. Any other
 * programme, past or future, goes to the second, which GuideRow wires to onTune, so it is only
 * previewed.
 */
private fun onProgrammeTap(
    programme: Programme,
    nowUtcMillis: Long,
    onProgrammeClick: (List<Channel>, Int) -> Unit,
    channels: List<Channel>,
    channelIndex: Int,
    onFutureProgrammeClick: (Channel, Programme) -> Unit,
    channel: Channel
) {
    val isCurrent = nowUtcMillis >= programme.start && nowUtcMillis < programme.stop
    if (isCurrent) {
        onProgrammeClick(channels, channelIndex)
    } else {
        onFutureProgrammeClick(channel, programme)
    }
}

/**
 * Passes the programme list and index straight to the callback.
 */
private fun forwardRowIndex(onProgrammeFocused: (List<Programme>, Int) -> Unit, programmes: List<Programme>, programmeIndex: Int) {
    onProgrammeFocused(programmes, programmeIndex)
}

/**
 * Passes the programme list and index straight to the callback, the same as forwardRowIndex.
 */
private fun forwardListIndex(onProgrammeFocused: (List<Programme>, Int) -> Unit, programmes: List<Programme>, programmeIndex: Int) {
    onProgrammeFocused(programmes, programmeIndex)
}

/**
 * Draws one block placed by offset from windowStart. It draws nothing for a zero or negative span
 * or a width under 3 dp: 20 seconds at 6.63 dp/min is about 2.2 dp and is skipped, while 30
 * minutes is about 199 dp.
 */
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
    if (stopUtcMillis <= startUtcMillis) return
    // Position and width scale with minutes relative to the guide window start
    val xDp = (((startUtcMillis - windowStart) / 60000f) * pxPerMinute).dp
    val widthDp = ((stopUtcMillis - startUtcMillis) / 60000f * pxPerMinute).dp
    if (widthDp < 3.dp) return

    // remembered per block call position. A clickable with enabled false is not focusable, so
    // untitled gap fillers cannot take focus.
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
                    // Placeholder colour wins over focus, so placeholders show focus only through
                    // the border; otherwise focused beats current beats plain.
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
                // Tracks focus both ways but reports only on gain; GuideRow's callbacks update the
                // preview from here.
                focusState.value = it.isFocused
                if (it.isFocused) onFocused()
            }
            .clickable(enabled = !isPlaceholder || title.isNotEmpty(), onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp)
    ) {
        if (title.isNotEmpty()) {
            Column {
                // Bold whenever isCurrent is true, which includes the "No guide info" placeholder.
                Text(
                    title,
                    color = if (isCurrent && !isPlaceholder) Color.White else textWhite,
                    fontSize = 13.5.sp,
                    fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Shows the clipped times, so a 19:30–20:30 show in a 20:00 window reads "8:00 PM
                // – 8:30 PM".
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

@Composable
private fun GuideRow(
    channel: Channel,
    index: Int,
    channels: List<Channel>,
    epg: EpgStore,
    selectedRowIndex: Int,
    windowStart: Long,
    windowEnd: Long,
    now: Long,
    rowHeight: Dp,
    minuteWidth: Dp,
    onSelect: (Channel, Programme) -> Unit,
    onPreview: (List<Channel>, Int) -> Unit,
) {
}

/**
 * Variant that takes its width as a Dp and applies no offset, so it sits wherever its parent
 * places it. Focus flips it to a white background with black text and calls onFocus.
 */
@Composable
private fun GuideBlock(
    title: String,
    start: Long,
    end: Long,
    windowStart: Long,
    width: Dp,
    isNow: Boolean,
    isSelected: Boolean,
    onFocus: () -> Unit,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .width(width)
            .onFocusChanged {
                focused = it.isFocused
                // Focusing a block also selects it
                if (it.isFocused) onFocus()
            }
            .clickable(onClick = onClick)
            .background(if (focused) Color.White else Color.DarkGray)
    ) {
        // Single line of text with no ellipsis, so a long title is cut at the block edge.
        Text(title, color = if (focused) Color.Black else Color.White, maxLines = 1)
    }
}
