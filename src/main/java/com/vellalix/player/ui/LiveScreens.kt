/*
 * Compose TV screens for browsing live channels: a category list, a channel list for one category
 * or for the favorites, and shared loading and error boxes. Each screen loads its data in a
 * LaunchedEffect keyed on a reload counter; a failure sets an error string that switches the view
 * to ErrorRetry, and its Retry click bumps the counter so the effect runs again. CategoriesScreen
 * also fills the EPG cache for its first category. Both channel routes feed ChannelListScreen,
 * which chooses between error, loading, empty and list, and ChannelList keeps a single focus
 * requester on the last focused row.
 */
package com.vellalix.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vellalix.player.data.Category
import com.vellalix.player.data.Channel
import com.vellalix.player.data.EpgStore
import com.vellalix.player.data.Prefs
import com.vellalix.player.data.XtreamClient

@Composable
fun CategoriesScreen(client: XtreamClient, epg: EpgStore, onCategory: (Category) -> Unit) {
    // Null means the load is still running; an empty list means it finished with nothing.
    var categories by remember { mutableStateOf<List<Category>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only the retry button increments this, restarting the effect below.
    var reloadKey by remember { mutableStateOf(0) }
    LaunchedEffect(reloadKey) {
        // Clears an earlier failure so the view falls back to loading or to the old list while the
        // retry runs.
        error = null
        runCatching { client.loadCategories() }
            .onSuccess { list ->
                categories = list
                // Warm the EPG cache with the first category's channels. Best-effort.
                runCatching {
                    // The labelled return leaves only this inner block when there are no
                    // categories, and any failure here is swallowed, so warming the guide never
                    // sets the error.
                    val first = list.firstOrNull() ?: return@runCatching
                    val chans = client.loadChannels(first.id)
                    // Blank ids are dropped and repeats collapse, e.g. "a", "", "a", "b" becomes
                    // {"a", "b"}.
                    val ids = chans.map { it.epgId }.filter { it.isNotBlank() }.toSet()
                    epg.refreshIfStale(client.epgUrl(), ids)
                }
            }
            .onFailure { error = "Couldn't load the channel guide. Check your connection." }
    }
    Column(Modifier.fillMaxSize().padding(48.dp)) {
        ScreenTitle("Live TV", "Choose a category")
        Box(Modifier.fillMaxSize()) {
            when {
                // The !! is needed because a delegated var cannot be smart-cast after the null
                // check.
                error != null -> ErrorRetry(error!!) { reloadKey++ }
                categories == null -> LoadingBox("Loading categories…")
                // The empty case reuses LoadingBox to show its message.
                categories!!.isEmpty() -> LoadingBox("No categories found on your account.")
                else -> {
                    val firstFocus = remember { FocusRequester() }
                    // runCatching absorbs the exception requestFocus throws when no item holds the
                    // requester yet.
                    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        itemsIndexed(categories!!) { i, cat ->
                            CategoryItem(cat, i, firstFocus, onCategory)
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun CategoryChannelsRoute(client: XtreamClient, category: Category, prefs: Prefs, epg: EpgStore, onPlay: (List<Channel>, Int) -> Unit) {
    // Keying on category.id gives each category fresh list, error and counter state.
    var channels by remember(category.id) { mutableStateOf<List<Channel>?>(null) }
    var error by remember(category.id) { mutableStateOf<String?>(null) }
    var reloadKey by remember(category.id) { mutableStateOf(0) }
    // Runs again on a new category or on a retry.
    LaunchedEffect(category.id, reloadKey) {
        error = null
        runCatching { client.loadChannels(category.id) }
            .onSuccess { channels = it }
            .onFailure { error = "Couldn't load these channels. Check your connection." }
    }
    ChannelListScreen(category.name, channels, error, { reloadKey++ }, prefs, epg, onPlay)
}

@Composable
fun FavoritesRoute(prefs: Prefs, epg: EpgStore, onPlay: (List<Channel>, Int) -> Unit) {
    var channels by remember { mutableStateOf<List<Channel>?>(null) }
    // Favorites are read once when the route appears; there is no error state and retry does
    // nothing.
    LaunchedEffect(Unit) { channels = prefs.favoriteChannels() }
    ChannelListScreen("Favorites", channels, null, {}, prefs, epg, onPlay)
}

@Composable
fun ChannelListScreen(title: String, channels: List<Channel>?, error: String?, onRetry: () -> Unit, prefs: Prefs, epg: EpgStore, onPlay: (List<Channel>, Int) -> Unit) {
    Column(Modifier.fillMaxSize().padding(48.dp)) {
        // The subtitle stays null until channels arrive.
        ScreenTitle(title, channels?.let { "${it.size} channels" })
        // Weight leaves room for the hint bar beneath the list.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                error != null -> ErrorRetry(error) { onRetry() }
                channels == null -> LoadingBox("Loading channels…")
                channels.isEmpty() -> LoadingBox("No channels here yet.")
                else -> ChannelList(channels, prefs, epg) { list, i -> onPlay(list, i) }
            }
        }
        HintBar("OK = Watch  •  → = Add/remove Favorite  •  Back = Previous screen")
    }
}

@Composable
fun ChannelList(channels: List<Channel>, prefs: Prefs, epg: EpgStore, onPlay: (List<Channel>, Int) -> Unit) {
    // Index of the last focused row.
    var focusIndex by remember { mutableStateOf(0) }
    // The requester is handed only to the row at focusIndex, so it follows the user's last focused
    // row and the effect below returns focus there whenever the channel list changes.
    val firstFocus = remember { FocusRequester() }
    LaunchedEffect(channels) { runCatching { firstFocus.requestFocus() } }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Rows are keyed by streamId, which must be unique in the list because LazyColumn rejects
        // duplicate keys.
        itemsIndexed(channels, key = { _, ch -> ch.streamId }) { i, ch ->
            ChannelRow(
                channel = ch,
                focusRequester = if (i == focusIndex) firstFocus else null,
                prefs = prefs,
                epg = epg,
                onFocused = { focusIndex = i },
                onClick = { onPlay(channels, i) },
            )
        }
    }
}

@Composable
fun LoadingBox(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = brandOrange)
            Text(text, color = textDim, fontSize = 17.sp, modifier = Modifier.padding(top = 16.dp))
        }
    }
}

@Composable
fun ErrorRetry(message: String, onRetry: () -> Unit) {
    val retryFocus = remember { FocusRequester() }
    // Focusing Retry on appearance lets the remote's OK button retry at once.
    LaunchedEffect(Unit) { runCatching { retryFocus.requestFocus() } }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(message, color = textWhite, fontSize = 19.sp)
            FocusableRow(Modifier.padding(top = 20.dp).focusRequester(retryFocus), onClick = onRetry) { RetryLabel() }
        }
    }
}

/** One category of CategoriesScreen; the first carries the list's focus requester. */
@Composable
private fun CategoryItem(cat: Category, index: Int, firstFocus: FocusRequester, onCategory: (Category) -> Unit) {
    // Only the first row gets the shared requester, so initial focus lands on the top category.
    CategoryRow(
        category = cat,
        onClick = { onCategory(cat) },
        modifier = if (index == 0) Modifier.focusRequester(firstFocus) else Modifier,
    )
}

/** A channel with its star and the show airing now; → adds or removes it from the favorites. */
@Composable
private fun ChannelRow(
    channel: Channel,
    focusRequester: FocusRequester?,
    prefs: Prefs,
    epg: EpgStore,
    onFocused: () -> Unit,
    onClick: () -> Unit,
) {
    // The star is cached per streamId and started from prefs. The row text shows the title from
    // the first value of nowNext, and null when the guide has nothing for the channel.
    var favorite by remember(channel.streamId) { mutableStateOf(prefs.isFavorite(channel.streamId)) }
    FocusableRow(
        modifier = Modifier.fillMaxWidth().then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
        onFocused = onFocused,
        onKeyEvent = { e ->
            if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionRight) {
                // The value toggleFavorite returns becomes the new star state, and returning true
                // consumes the key so the right press does not move focus.
                favorite = prefs.toggleFavorite(channel)
                true
            } else false
        },
        onClick = onClick,
    ) { _ -> ChannelRowContent(channel, favorite, epg.nowNext(channel.epgId).first?.title) }
}

@Composable
private fun RetryLabel() {
    // Label inside the focusable row of ErrorRetry.
    Text("Retry", color = textWhite, fontSize = 17.sp, fontWeight = FontWeight.Medium)
}
