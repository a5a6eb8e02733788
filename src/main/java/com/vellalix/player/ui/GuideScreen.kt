package com.vellalix.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.foundation.lazy.list.TvLazyColumn
import androidx.tv.foundation.lazy.list.itemsIndexed

import com.vellalix.player.data.Category
import com.vellalix.player.data.Channel
import com.vellalix.player.data.Programme

@Composable
fun GuideScreen(
    vm: StreamViewModel,
    onBack: () -> Unit,
) {
    val categories by vm.categories
    val channels by vm.channels
    val search by vm.searchQuery
    var selected by remember { mutableStateOf<Category?>(null) }

    // Only fills an empty selection, so a later refresh of the category list never overrides what
    // the user picked. On an empty list, nothing is selected.
    LaunchedEffect(categories) {
        if (selected == null && categories.isNotEmpty()) selected = categories.first()
    }
    // Every selection change, including the automatic first one, is pushed to the view model. A
    // null selection is skipped.
    LaunchedEffect(selected) { selected?.let { vm.selectCategory(it) } }

    var preview by remember { mutableStateOf<Channel?>(null) }
    var programme by remember { mutableStateOf<Programme?>(null) }

    // Keyed on the EPG id rather than the channel object, so the lookup restarts when a channel
    // with another EPG id is previewed and also when the preview closes and the key becomes null.
    LaunchedEffect(preview?.epgChannelId) {
        val ch = preview
        // Cleared first so the previous channel's programme is never shown while the new lookup
        // runs or when the preview closes.
        programme = null
        if (ch != null) {
            // Cached programme first, then replaced by a fresh fetch if one arrives.
            programme = vm.fetchCachedProgramme(ch)
            // A null fetch result keeps whatever the cache returned, so the dialog only falls back
            // to the placeholder when both come back empty.
            vm.fetchProgramme(ch)?.let { programme = it }
        }
    }

    KeyScope(onBack) {
        Row(Modifier.fillMaxSize()) {
            Column(
                Modifier
                    .width(200.dp)
                    .fillMaxHeight()
                    .background(navyPanel)
                    .padding(8.dp)
            ) {
                Text("Catégories", color = textDim, fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp))
                TvLazyColumn(Modifier.fillMaxSize()) {
                    // Only the first row carries the focus requester, so focus can be sent to the
                    // top of the list.
                    itemsIndexed(categories, key = { _, c -> c.id }) { idx, cat ->
                        CategoryRow(cat, cat.id == selected?.id,
                            if (idx == 0) Modifier.focusRequester(appState.guideCategoryFocus) else Modifier) {
                            selected = cat
                        }
                    }
                }
            }

            Column(
                Modifier.weight(1f).fillMaxHeight().background(navyDeep).padding(8.dp)
            ) {
                SearchBar(search, vm::onSearch)
                TvLazyColumn(Modifier.fillMaxSize().padding(top = 8.dp)) {
                    // Rows are keyed by stream id, and lazy lists reject duplicate keys. Non-live
                    // channels still get a row and take focus, but clicking them does nothing.
                    itemsIndexed(channels, key = { _, ch -> ch.streamId }) { idx, ch ->
                        ChannelRow(
                            ch = ch,
                            onClick = if (ch.live) ({ preview = ch }) else ({}),
                            modifier = if (idx == 0) {
                                Modifier.focusRequester(appState.guideFirstChannelFocus)
                            } else Modifier,
                        )
                    }
                }
            }

            Car968UsbShelf(
                Modifier.fillMaxHeight()
            )
        }

        // Channel preview overlay.
        val pCh = preview
        // The dialog shows while a preview channel is set. Every way out, including dismissing
        // outside the buttons, clears it.
        if (pCh != null) {
            AlertDialog(
                onDismissRequest = { preview = null },
                confirmButton = {
                    Button(onClick = {
                        preview = null
                        vm.openChannelFromGuide(pCh)
                    }) { Text("Regarder") }
                },
                dismissButton = { Button(onClick = { preview = null }) { Text("Fermer") } },
                title = { Text(pCh.name) },
                text = {
                    Column {
                        // With no programme, only this placeholder line is shown; the time range
                        // and description need one.
                        Text(programme?.title ?: "Aucune information", fontSize = 16.sp)
                        programme?.let {
                            Text(it.timeRange, color = textDim, fontSize = 14.sp)
                            // The spacer goes with the description, so a blank description leaves
                            // no gap.
                            if (it.description.isNotBlank()) {
                                Spacer(Modifier.height(8.dp))
                                Text(it.description, fontSize = 14.sp)
                            }
                        }
                    }
                },
                containerColor = panelHi,
                titleContentColor = textWhite,
                textContentColor = textWhite,
            )
        }
    }
}

@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // Selection wins over focus for the fill, so a focused selected chip shows focus only through
    // its border.
    Box(
        Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(
                if (selected) brandOrange
                else if (focused) navyPanelHi else navyPanel
            )
            .border(1.dp, if (focused) focusRing else Color(0xFF1D3E74), RoundedCornerShape(16.dp))
            .onFocusChanged { focused = it.isFocused }
            .focusable()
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

@Composable
private fun CategoryRow(
    cat: Category,
    isSelected: Boolean,
    firstFocusModifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // Selection never changes the background; it is shown through the text colour and weight
    // below, and focus takes over the background.
    val bg = when {
        focused -> navyPanelHi
        isSelected -> navyPanel
        else -> navyPanel
    }
    Box(
        firstFocusModifier
            .fillMaxWidth()
            .clip(R6)
            .background(bg)
            .border(1.dp, if (focused) focusRing else navyPanel, R6)
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Text(cat.name, color = if (isSelected) brandOrange else textWhite, fontSize = 14.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal, softWrap = false)
    }
}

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
