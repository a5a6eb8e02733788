/*
 * Draws a category name as a single-line Text that is cut with an ellipsis when too long. The
 * selection flag stored at construction chooses the look: brandOrangeHi and bold when selected,
 * textWhite and normal weight otherwise. The focused argument passed at call time is not read, so
 * focus alone never changes the label.
 */
package com.vellalix.player.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.vellalix.player.data.Category

internal class CategoryLabelContent(
    private val cat: Category,
    private val isSel: Boolean,
) : Function3<Boolean, Composer, Int, Unit> {
    override fun invoke(focused: Boolean, composer: Composer, changed: Int) {
        // The label is skipped only when bit 4 of changed is set, bit 0 is clear and the composer
        // is skipping. Any other mask redraws it.
        if ((changed and 0b00010001) != 0b00010000 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-581545838, changed, -1, "com.vellalix.player.ui.GuideScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GuideScreen.kt:186)")
            }
            // Size is 16 sp, softWrap is false and maxLines is 1 with Ellipsis overflow, so a long
            // name ends in an ellipsis instead of wrapping.
            Text(cat.name, null, if (isSel) brandOrangeHi else textWhite, 16.sp, null, if (isSel) FontWeight.Companion.Bold else FontWeight.Companion.Normal, null, 0L, null, null, 0L, TextOverflow.Companion.Ellipsis, false, 1, 0, null, null, composer, 3072, 3120, 120786)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
