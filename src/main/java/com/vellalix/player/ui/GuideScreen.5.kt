package com.vellalix.player.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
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
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.vellalix.player.data.Category
import com.vellalix.player.data.Channel
import com.vellalix.player.data.EpgStore
import com.vellalix.player.data.Prefs
import com.vellalix.player.data.Programme
import com.vellalix.player.data.XtreamClient
import kotlin.math.ceil

@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun GuideScreen(
    client: XtreamClient,
    prefs: Prefs,
    store: EpgStore,
    onPlay: (List<Channel>, Int) -> Unit,
) {
    var searchMode by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }

    var currentCategory by remember { mutableStateOf<Category?>(null) }
    var categories by remember { mutableStateOf<List<Category>>(emptyList()) }
    var channels by remember { mutableStateOf<List<Channel>>(emptyList()) }

    val filteredChannels by remember {
        derivedStateOf {
            // The "__fav__" id marks the Favorites entry added in front of the loaded categories,
            // and it shows only channels whose id is in prefs.favorites.
            val base = if (currentCategory?.id == "__fav__")
                channels.filter { it.id in prefs.favorites } else channels
            // Search narrows the list already chosen by category or Favorites, ignoring case. An
            // empty query matches every channel.
            if (searchMode) base.filter {
                it.name.contains(searchQuery, ignoreCase = true)
            } else base
        }
    }

    // One page holds 40 channels, e.g. 85 channels give ceil(2.125) = 3 pages. The count is kept
    // at least 1, so an empty list still has one page.
    val pagerState = rememberPagerState(
        initialPage = 0,
        pageCount = { ceil(filteredChannels.size / 40f).toInt().coerceAtLeast(1) }
    )
    val currentGroup by remember {
        // This is the slice for the current page, e.g. page 2 of 85 channels drops 80 and keeps
        // the last 5.
        derivedStateOf { filteredChannels.drop(pagerState.currentPage * 40).take(40) }
    }

    // This runs once per composition entry. The list always starts with the Favorites entry, so
    // firstOrNull is never null and the first channels loaded are for Favorites.
    LaunchedEffect(Unit) {
        val cats = client.categories(client.liveCategories)
        categories = listOf(Category("__fav__", "Favorites")) + cats
        currentCategory = categories.firstOrNull()
        channels = client.channelsFor(currentCategory!!)
    }

    var selectRow by remember { mutableIntStateOf(0) }
    var selectOffset by remember { mutableLongStateOf(0L) }

    var selectedChannel by remember { mutableStateOf<Channel?>(null) }
    var selectedProgramme by remember { mutableStateOf<Programme?>(null) }

    // Start at the earliest programme of the visible channels
    LaunchedEffect(currentGroup, store) {
        // Long.MAX_VALUE stands for "no programmes" for a channel and for an empty group. In that
        // case selectOffset keeps its previous value.
        val st = currentGroup.minOfOrNull { c ->
            store.forChannel(c).minOfOrNull { it.start } ?: Long.MAX_VALUE
        } ?: Long.MAX_VALUE
        // Starting at the earliest programme across the group keeps every row's first programme
        // inside the window.
        if (st != Long.MAX_VALUE) selectOffset = st
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF080812))) {
        TopAppBar(
            title = { Text("TiviMax", fontWeight = FontWeight.Bold) },
            actions = {
                IconButton(onClick = {
                    prefs.savePin(null)
                    onPlay(emptyList(), -1)
                }) { Icon(Icons.Default.Lock, contentDescription = null, tint = Color(0xFFE47A3E)) }
                IconButton(onClick = {}) {
                    Icon(Icons.Default.Settings, contentDescription = null, tint = Color.White)
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Black)
        )

        // Sub-header: category + search
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            categories.forEach { cat ->
                Chip(cat.name, cat == currentCategory) {
                    // Choosing a chip replaces the channel list, and the filter and current page
                    // slice recompute from it.
                    currentCategory = cat
                    channels = client.channelsFor(cat)
                }
            }
            // The query is cleared on both opening and closing, so a reopened search starts empty.
            TextButton(onClick = { searchMode = !searchMode; searchQuery = "" }) {
                Text(if (searchMode) "Close" else "Search",
                    color = if (searchMode) MaterialTheme.colorScheme.error else Color.White)
            }
        }

        if (searchMode) OutlinedTextField(
            value = searchQuery,
            onValueChange = { searchQuery = it },
            placeholder = { Text("Search channels") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)
        )

        // Guide + preview pane
        Row(modifier = Modifier.weight(1f)) {
            // Guide area
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                GuideGrid(
                    channels = currentGroup,
                    epg = store,
                    selectedRowIndex = selectRow,
                    selectedOffset = selectOffset,
                    onSelect = { chan, programme ->
                        selectedChannel = chan
                        selectedProgramme = programme
                    },
                    onPreview = { channels, index ->
                        onPlay(channels, index)
                    }
                )

                // Marker for the current time
                val nowSeconds = System.currentTimeMillis() / 1000
                // The marker only shows once the window start is at or before now. Elapsed seconds
                // are taken as pixels, converted to dp and doubled; e.g. 60 s at density 2 gives
                // 30 dp * 2 = 60 dp.
                if (selectOffset <= nowSeconds) {
                    val markerStart = with(LocalDensity.current) {
                        (nowSeconds - selectOffset).toFloat().toDp() * 2
                    }
                    Divider(color = Color(0xFFE47A3E), thickness = 8.dp,
                        modifier = Modifier.padding(start = markerStart))
                }
            }
            PreviewPane(selectedChannel, selectedProgramme)
        }
    }
}

@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(label, color = if (selected) MaterialTheme.colorScheme.primary else Color.White)
    }
}

@Composable
private fun PreviewPane(channel: Channel?, programme: Programme?) {
}

@Composable
private fun GuideGrid(
    channels: List<Channel>,
    epg: EpgStore,
    selectedRowIndex: Int,
    selectedOffset: Long,
    onSelect: (Channel, Programme) -> Unit,
    onPreview: (List<Channel>, Int) -> Unit,
) {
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
                // The local focus flag drives both background and text colour, so a focused block
                // has black text on white and an unfocused one has white text on dark grey.
                focused = it.isFocused
                // Focusing a block also selects it
                if (it.isFocused) onFocus()
            }
            .clickable(onClick = onClick)
            .background(if (focused) Color.White else Color.DarkGray)
    ) {
        Text(title, color = if (focused) Color.Black else Color.White, maxLines = 1)
    }
}
