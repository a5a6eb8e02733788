/*
 * Holds one chip's label, colours, border, elevation, selection and focus flags, click and focus
 * callbacks and flags, and passes them all to chipContent each time it is invoked.
 */
package com.vellalix.player.ui

import androidx.compose.runtime.Composer

class ChipContentLambda(
    private val label: String,
    private val bgColor: Long,
    private val textColor: Long,
    private val borderColor: Long,
    private val elevation: Float,
    private val selected: Boolean,
    private val focused: Boolean,
    private val onClick: () -> Unit,
    private val onFocus: () -> Unit,
    private val flags: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The caller's composer and changed mask are passed last, unchanged, after the stored
        // values.
        chipContent(label, bgColor, textColor, borderColor, elevation, selected,
            focused, onClick, onFocus, flags, composer, changed)
    }
}
