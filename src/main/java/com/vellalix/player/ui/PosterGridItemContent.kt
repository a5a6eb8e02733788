/*
 * Draws one lazy-grid poster cell, showing the channel at index in items; a click passes the
 * channel at that index in itemsInlined, plus that whole list, to onOpen.
 */
package com.vellalix.player.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.vellalix.player.data.Channel

internal class PosterGridItemContent(
    private val items: List<Channel>,
    private val firstFocus: FocusRequester,
    private val onOpen: (Channel, List<Channel>) -> Unit,
    private val itemsInlined: List<Channel>
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // Index must lie within items, or this lookup throws.
        val channel = items[index]
        // The click lambda is remembered per onOpen, itemsInlined and index, so recomposition
        // reuses it until one of them changes.
        PosterCard(
            channel,
            // The first poster takes the initial focus
            if (index == 0) Modifier.focusRequester(firstFocus) else Modifier,
            remember(onOpen, itemsInlined, index) {
                { onOpen(itemsInlined[index], itemsInlined) }
            }
        )
    }
}
