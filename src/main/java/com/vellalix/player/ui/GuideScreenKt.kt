package com.vellalix.player.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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

private const val CHANNEL_CELL_W = 196
private const val ROW_HEIGHT = 64
private const val WINDOW_MINUTES = 120L

/**
 * Locale.US keeps day names and AM/PM in English whatever the device locale is.
 */
private val timeFmt = SimpleDateFormat("h:mm a", Locale.US)
private val dayFmt = SimpleDateFormat("EEE, MMM d", Locale.US)

/**
 * Floors to the last :00 or :30 in the default time zone and zeroes seconds, e.g. 14:47:12.500
 * becomes 14:30:00.000.
 */
private fun alignToHalfHour(ts: Long): Long = Calendar.getInstance().apply {
    timeInMillis = ts; set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    set(Calendar.MINUTE, if (get(Calendar.MINUTE) >= 30) 30 else 0)
}.timeInMillis

// Midnight of the day offsetDays away from today.
private fun dayStart(offsetDays: Int): Long = Calendar.getInstance().apply {
    // Calendar.add rolls across month and year ends, so -1 on January 1 gives December 31 of the
    // prior year.
    add(Calendar.DAY_OF_YEAR, offsetDays)
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

// Loads the categories and channels and lays out the header, the chips, the category rail and the grid.
@Composable
fun GuideScreen(client: XtreamClient, prefs: Prefs, epg: EpgStore, onPlay: (List<Channel>, Int) -> Unit) {
    var categories by remember { mutableStateOf<List<Category>?>(null) }
    var selectedCat by remember { mutableStateOf<Category?>(null) }
    var channels by remember { mutableStateOf<List<Channel>?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var showChannelList by remember { mutableStateOf(false) }   // "Channel List" tab off by default = show guide
    var epgTick by remember { mutableIntStateOf(0) }
    var time by remember { mutableLongStateOf(alignToHalfHour(System.currentTimeMillis())) }
    var previewChannel by remember { mutableStateOf<Channel?>(null) }
    var previewProg by remember { mutableStateOf<Programme?>(null) }

    LaunchedEffect(Unit) {
        runCatching { client.loadCategories() }
            .onSuccess { cats ->
                categories = cats
                // Keeps an existing selection. An empty category list leaves this null, so the
                // channel effect below never loads anything.
                if (selectedCat == null) selectedCat = cats.firstOrNull()
                // Collect the EPG ids of every category; a category that fails to load is skipped.
                runCatching {
                    val epgIds = HashSet<String>()
                    // Each category has its own runCatching so one failed load skips only that
                    // category. The outer runCatching drops EPG failures silently and never sets
                    // loadError.
                    for (c in cats) runCatching {
                        client.loadChannels(c.id).forEach { ch -> if (ch.epgId.isNotBlank()) epgIds.add(ch.epgId) }
                    }
                    epg.refreshIfStale(client.epgUrl(), epgIds)
                    // GuideGrid takes this counter as a parameter, so bumping it redraws the grid
                    // once the refreshed EPG data is in.
                    epgTick++
                }
            }
            .onFailure { loadError = "Couldn't load the channel guide. Check your connection." }
    }

    // Restarts whenever the selection changes, cancelling any load still running for the previous
    // category.
    LaunchedEffect(selectedCat) {
        val cat = selectedCat ?: return@LaunchedEffect
        // Clearing this first shows the loading box instead of the previous category's channels.
        channels = null
        runCatching { client.loadChannels(cat.id) }
            .onSuccess { list ->
                channels = list
                previewChannel = list.firstOrNull()
                // The first element of nowNext is the programme airing now. It may be null when
                // the channel has no EPG data.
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
            // The date follows the guide time, so it changes when paging past midnight.
            Text(dayFmt.format(Date(time)), color = textDim, fontSize = 16.sp)
        }
        Spacer(Modifier.height(12.dp))

        Row(modifier = Modifier.fillMaxSize()) {
            // ---- Category rail (persistent) ----
            Column(modifier = Modifier.width(228.dp).fillMaxHeight()) {
                when {
                    // The error replaces the rail only when categories never loaded. A later
                    // channel-load error leaves the rail as it is.
                    loadError != null && categories == null -> Text(loadError!!, color = brandOrangeHi, fontSize = 15.sp)
                    categories == null -> Text("Loading…", color = textDim, fontSize = 15.sp)
                    else -> {
                        // Put focus on the category rail on entry.
                        val railFocus = remember { FocusRequester() }
                        // requestFocus throws if the requester is not attached yet, for example
                        // when the list is empty and no item carries it.
                        LaunchedEffect(Unit) { runCatching { railFocus.requestFocus() } }
                        LazyColumn(
                            contentPadding = PaddingValues(vertical = 4.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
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
                    if (channels == null) LoadingBox("Loading channels…") else ChannelList(channels!!, prefs, epg) { list, idx -> onPlay(list, idx) }
                } else {
                    // Guide grid: 2h/now range buttons + Yesterday/Today/Tomorrow day chips above the EPG.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Shifts by 7,200,000 ms. Starting from a half-hour-aligned time, the
                        // window stays on the :00/:30 grid.
                        Chip("◀ 2h", false) { time -= 2 * 3_600_000L }
                        Spacer(Modifier.width(8.dp))
                        Chip("Now", false) { time = alignToHalfHour(System.currentTimeMillis()) }
                        Spacer(Modifier.width(8.dp))
                        Chip("2h ▶", false) { time += 2 * 3_600_000L }
                        Spacer(Modifier.width(20.dp))
                        // Yesterday jumps to noon of the previous day, but Tomorrow jumps to
                        // midnight.
                        Chip("Yesterday", false) { time = dayStart(-1) + 12 * 3_600_000L }
                        Spacer(Modifier.width(8.dp))
                        // Same as Now: it returns to the current half hour, not to midnight.
                        Chip("Today", false) { time = alignToHalfHour(System.currentTimeMillis()) }
                        Spacer(Modifier.width(8.dp))
                        Chip("Tomorrow", false) { time = dayStart(1) }
                    }
                    Spacer(Modifier.height(8.dp))
                    if (channels == null) LoadingBox("Loading channels…")
                    else if (channels!!.isEmpty()) LoadingBox("No channels in this category.")
                    else GuideGrid(channels!!, epg, epgTick, time, { ch, programme -> previewChannel = ch; previewProg = programme }, onPlay)
                }
            }
        }
        HintBar("OK on a live show = Watch  •  OK on the channel name = Watch now  •  → in Channel List = Favorite  •  Back = Home")
    }
}
