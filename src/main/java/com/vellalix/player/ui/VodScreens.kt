/*
 * Builds the Movies and Series browsing flow as three screens: a category list, a poster grid of
 * one category's titles, and a detail screen. Each screen loads its data from XtreamClient inside
 * a LaunchedEffect and keeps the result in nullable state, where null means the load has not
 * finished yet. The content area then picks an error, loading, empty or content view from that
 * state. Navigation happens through callbacks only. The title list passes the whole list and the
 * tapped index forward, and the detail screen hands that same pair to onPlay.
 */
package com.vellalix.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.vellalix.player.data.Category
import com.vellalix.player.data.Channel
import com.vellalix.player.data.XtreamClient

// The shared Movies / Series browsing flow:  categories -> titles -> detail.
// Three full-width screens, each with the same title + hint bar shell.

@Composable
fun MediaCategoriesRoute(
    client: XtreamClient,
    kind: String,                       // "movie" or "series"
    title: String,
    onCategory: (Category) -> Unit,
) {
    // Each value is remembered per kind, so switching between "movie" and "series" throws away the
    // old list and shows the loading state again.
    var categories by remember(kind) { mutableStateOf<List<Category>?>(null) }
    var error by remember(kind) { mutableStateOf<String?>(null) }
    // Incrementing this counter changes a key of the LaunchedEffect below, which cancels and
    // restarts the load; its value is never read otherwise.
    var retry by remember(kind) { mutableStateOf(0) }

    LaunchedEffect(kind, retry) {
        // Clearing the error first lets the when below fall through to the loading view while a
        // retry is in flight; a failure leaves categories as it was.
        error = null
        runCatching { client.loadCategories(kind) }
            .onSuccess { categories = it }
            .onFailure { error = "Couldn't load categories. Check your connection." }
    }

    Column(modifier = Modifier.fillMaxSize().padding(48.dp)) {
        // The subtitle stays null until the list arrives, then shows its size, for example 12
        // categories gives "12 categories".
        ScreenTitle(title, categories?.let { "${it.size} categories" })
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            when {
                // The error branch is tested first, so a failed reload shows the retry view even
                // if an earlier list is still held.
                error != null -> ErrorRetry(error!!) { retry++ }
                categories == null -> LoadingBox("Loading categories\u2026")
                // An empty list is a finished load and gets its own message, unlike null, which is
                // still loading.
                categories!!.isEmpty() -> LoadingBox("No categories here yet.")
                else -> {
                    val focus = remember { FocusRequester() }
                    // Focus is asked for each time the list instance changes; the request is
                    // wrapped because requestFocus throws when the requester is not yet attached
                    // to a laid-out node.
                    LaunchedEffect(categories) { runCatching { focus.requestFocus() } }
                    LazyColumn(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        contentPadding = PaddingValues(vertical = 16.dp),
                    ) {
                        // Rows are keyed by category id, and only the row equal to the first
                        // category carries the focus requester, so D-pad focus starts at the top.
                        items(categories!!, key = { it.id }) { cat ->
                            CategoryRow(
                                category = cat,
                                onClick = { onCategory(cat) },
                                modifier = if (cat == categories!!.first()) Modifier.focusRequester(focus) else Modifier,
                            )
                        }
                    }
                }
            }
        }
        HintBar("OK = Open category  \u2022  Back = Home")
    }
}

@Composable
fun MediaListRoute(
    client: XtreamClient,
    kind: String,
    category: Category,
    onOpen: (list: List<Channel>, index: Int) -> Unit,
) {
    // State is keyed on both the category id and the kind, so opening another category or kind
    // starts again from the loading view.
    var items by remember(category.id, kind) { mutableStateOf<List<Channel>?>(null) }
    var error by remember(category.id, kind) { mutableStateOf<String?>(null) }
    var retry by remember(category.id, kind) { mutableStateOf(0) }

    // Same load pattern as the category screen: the retry counter re-keys the effect, and a
    // failure sets only the error message.
    LaunchedEffect(category.id, kind, retry) {
        error = null
        runCatching { client.loadChannels(category.id, kind) }
            .onSuccess { items = it }
            .onFailure { error = "Couldn't load this category. Check your connection." }
    }

    Column(modifier = Modifier.fillMaxSize().padding(48.dp)) {
        ScreenTitle(category.name, items?.let { "${it.size} titles" })
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            when {
                error != null -> ErrorRetry(error!!) { retry++ }
                items == null -> LoadingBox("Loading titles\u2026")
                items!!.isEmpty() -> LoadingBox("No titles in this category yet.")
                else -> PosterGrid(items!!, onOpen)
            }
        }
        HintBar("OK = Details & play  \u2022  Back = Categories")
    }
}

@Composable
private fun PosterGrid(
    list: List<Channel>,
    onOpen: (List<Channel>, Int) -> Unit,
) {
    val focus = remember { FocusRequester() }
    // The first poster takes focus each time a new list is shown, guarded the same way as the
    // category list.
    LaunchedEffect(list) { runCatching { focus.requestFocus() } }
    // With five fixed columns, 12 titles lay out as rows of 5, 5 and 2.
    LazyVerticalGrid(
        columns = GridCells.Fixed(5),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Posters are keyed by streamId, and each click passes the full list with the item's index
        // so the caller knows the neighbouring titles.
        itemsIndexed(list, key = { _, c -> c.streamId }) { index, ch ->
            PosterCard(
                channel = ch,
                onClick = { onOpen(list, index) },
                modifier = if (index == 0) Modifier.focusRequester(focus) else Modifier,
            )
        }
    }
}

@Composable
internal fun PosterCard(
    channel: Channel,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // This local flag drives the highlight background and the thicker ring; onFocusChanged sits
    // before clickable so it reports the focus of the focusable node that clickable adds.
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (focused) navyPanelHi else navyPanel)
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) focusRing else Color(0xFF1D3E74),
                shape = RoundedCornerShape(10.dp),
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable { onClick() }
            .padding(8.dp),
    ) {
        // The image area keeps a 2:3 poster shape whatever the cell width is, with a dark fill
        // behind images that are loading or missing.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFF0D2C5E)),
            contentAlignment = Alignment.Center,
        ) {
            // A blank icon URL skips the image request and shows a placeholder glyph.
            if (channel.icon.isNotBlank()) {
                AsyncImage(
                    model = channel.icon,
                    contentDescription = channel.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text("\uD83C\uDFAC", fontSize = 34.sp)   // clapper emoji
            }
        }
        Spacer(Modifier.height(8.dp))
        // Long titles are cut to two lines with an ellipsis, so every card in a grid row keeps
        // about the same height.
        Text(
            text = channel.name,
            color = textWhite,
            fontSize = 14.5.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun MediaDetailScreen(
    client: XtreamClient,
    kind: String,                 // "movie" or "series"
    item: Channel,
    categoryName: String,
    siblings: List<Channel>,
    index: Int,
    onPlay: (list: List<Channel>, index: Int) -> Unit,
) {
    // Only the exact string "series" counts as a series; any other kind gets the movie layout.
    val isSeries = kind == "series"
    var episodes by remember(item.streamId) { mutableStateOf<List<Channel>?>(null) }
    // For non-series items this starts as true, so the "checking" text can never appear; for a
    // series it stays false until the episode call returns.
    var episodesChecked by remember(item.streamId) { mutableStateOf(!isSeries) }

    // Series episode listing: when the call returns no episodes, the screen
    // shows the series metadata + a Play button and plays the item itself.
    LaunchedEffect(item.streamId) {
        if (isSeries) {
            // The result may be null or empty, and both lead to the direct-play message below.
            episodes = client.loadSeriesEpisodes(item)
            episodesChecked = true
        }
    }

    val playFocus = remember { FocusRequester() }
    // The Unit key means focus is asked for once, when the screen enters composition, and not
    // again when episodes arrive.
    LaunchedEffect(Unit) { runCatching { playFocus.requestFocus() } }

    Column(modifier = Modifier.fillMaxSize().padding(48.dp)) {
        Row(modifier = Modifier) {
            // Poster
            Box(
                modifier = Modifier
                    .width(200.dp)
                    .aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF0D2C5E)),
                contentAlignment = Alignment.Center,
            ) {
                if (item.icon.isNotBlank()) {
                    AsyncImage(
                        model = item.icon,
                        contentDescription = item.name,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Text("\uD83C\uDFAC", fontSize = 48.sp)
                }
            }
            Spacer(Modifier.width(32.dp))

            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.name,
                    color = textWhite,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(10.dp))
                // Any kind other than "movie" is labelled "Series" here.
                Text(text = if (kind == "movie") "Movie" else "Series", color = brandSky, fontSize = 17.sp)
                Text(text = "Category: $categoryName", color = textDim, fontSize = 16.sp)
                // The rating line is shown only when the item has a non-blank rating.
                if (item.rating.isNotBlank()) {
                    Text(text = "Rating: ${item.rating}", color = textDim, fontSize = 16.sp)
                }
                Spacer(Modifier.height(24.dp))

                // Play always sends the category siblings and this item's index, even for a series
                // that has episodes, so playback starts on this title within its category list.
                FocusableRow(
                    onClick = { onPlay(siblings, index) },
                    modifier = Modifier.width(240.dp).focusRequester(playFocus),
                ) { PlayLabel() }

                if (isSeries) {
                    Spacer(Modifier.height(20.dp))
                    // The three branches match the series states: still checking, no episodes
                    // returned, or a non-empty episode list.
                    if (!episodesChecked) {
                        Text("Checking for episode list\u2026", color = textDim, fontSize = 15.sp)
                    } else if (episodes.isNullOrEmpty()) {
                        Text(
                            "The VellaLix server doesn't provide a season/episode breakdown for series yet, " +
                                "so this title plays directly.",
                            color = textDim,
                            fontSize = 15.sp,
                        )
                    } else {
                        Text(
                            "${episodes!!.size} episodes available below.",
                            color = textDim,
                            fontSize = 15.sp,
                        )
                    }
                }
            }
        }

        // Episode list, shown when the server returns episodes.
        if (isSeries && !episodes.isNullOrEmpty()) {
            // This section is drawn only when episodes is non-empty, which also makes the non-null
            // assertions below safe to evaluate.
            Spacer(Modifier.height(24.dp))
            Text("Episodes", color = brandSky, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(vertical = 12.dp),
            ) {
                // Each episode row sends the episode list with the position indexOf finds for that
                // episode, so the player can move between episodes.
                items(episodes!!, key = { it.streamId }) { ep ->
                    FocusableRow(
                        onClick = { onPlay(episodes!!, episodes!!.indexOf(ep)) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(ep.name, color = textWhite, fontSize = 15.sp)
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // Back returns to the poster grid the user came from.
        HintBar("Back = Title list")
    }
}

@Composable
private fun PlayLabel() {
    // The label pairs a play triangle glyph with the word "Play".
    Text("\u25B6  Play", color = textWhite, fontSize = 17.sp, fontWeight = FontWeight.Medium)
}
