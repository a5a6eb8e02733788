/*
 * Draws one entry of the guide's category rail. The item at the index is cast to Category and
 * compared by id with the category held in the shared selection state. It is then shown as a
 * full-width FocusableRow whose label is a remembered CategoryLabelContent. Selecting the row
 * writes the category into that state through a remembered SelectCategoryAction. The first entry
 * alone carries the rail's FocusRequester.
 */
package com.vellalix.player.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.vellalix.player.data.Category

class GuideScreenCategoryItemLambda(
    private val items: List<*>,
    private val railFocus: FocusRequester,
    private val selectedCatState: MutableState<Category?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
        // Change flags: bits 1-2 describe the scope, bits 4-5 the index.
        var dirty = if ((changed and 0b0110) == 0) {
            (if (composer.changed(scope)) 0b0100 else 0b0010) or changed
        } else changed
        // An index change sets 0b00100000 and no change sets 0b00010000, unless the caller already
        // filled these bits.
        if ((changed and 0b00110000) == 0) {
            dirty = dirty or (if (composer.changed(index)) 0b00100000 else 0b00010000)
        }
        // The body is skipped only if the masked bits equal 0b10010010 and the composer is
        // skipping. That requires bit 7 of changed, so changed = 0 always redraws.
        if ((dirty and 0b10010011) != 0b10010010 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
            }
            // The cast throws if the item at this index is not a Category.
            val cat = items.get(index) as Category
            composer.startReplaceGroup(59532851)
            // A null selection gives a null id, so the entry is highlighted only if its own id is
            // null too.
            val isSel = cat.id == selectedCatState.component1()?.id
            // Only the first rail entry takes the rail's focus requester.
            val modifier = Modifier.fillMaxWidth()
                .then(if (index == 0) Modifier.focusRequester(railFocus) else Modifier)
            composer.startReplaceGroup(-1633490746)
            val catChanged = composer.changed(cat)
            var onSelect = composer.rememberedValue()
            // The action is rebuilt only when cat changed or nothing is remembered yet, so an
            // unchanged category keeps the same callback across recompositions.
            if (catChanged || onSelect === Composer.Empty) {
                onSelect = SelectCategoryAction(cat, selectedCatState)
                composer.updateRememberedValue(onSelect)
            }
            @Suppress("UNCHECKED_CAST")
            val onSelectAction = onSelect as () -> Unit
            composer.endReplaceGroup()
            // The label content is remembered under key -581545838, the same key
            // CategoryLabelContent uses for its trace events, and it is rebuilt with the current
            // cat and isSel.
            FocusableRow(modifier, false, null, null, onSelectAction,
                rememberComposableLambda(-581545838, true, CategoryLabelContent(cat, isSel), composer, 54),
                composer, 196608, 14)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
