/*
 * Closed set of navigation destinations: data objects are screens without arguments, while data
 * classes carry the values a screen opens with.
 */
package com.vellalix.player

import com.vellalix.player.data.Category
import com.vellalix.player.data.Channel

sealed interface Screen {
    data object Splash   : Screen
    /**
     * message defaults to null, so Login can be opened with no text.
     */
    data class  Login(val message: String? = null) : Screen
    data object Home     : Screen
    data object Guide    : Screen
    data object Favorites: Screen
    data object Settings    : Screen
    data object Diagnostics : Screen
    data class  MediaCategories(val kind: String) : Screen
    data class  MediaList(val kind: String, val category: Category) : Screen
    data class  MediaDetail(
        val kind: String,
        val item: Channel,
        val categoryName: String,
        val siblings: List<Channel>,
        val index: Int,
    ) : Screen
    /**
     * Data-class equality compares the whole channel list and index by value.
     */
    data class  Player(val channels: List<Channel>, val index: Int) : Screen
}
