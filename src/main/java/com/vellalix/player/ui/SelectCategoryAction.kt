/*
 * When invoked, writes its stored category into the shared selection state, making that category
 * the selected one.
 */
package com.vellalix.player.ui

import androidx.compose.runtime.MutableState
import com.vellalix.player.data.Category

internal class SelectCategoryAction(
    private val cat: Category,
    private val selectedCatState: MutableState<Category?>,
) : Function0<Unit> {
    override fun invoke() {
        selectedCatState.value = cat
    }
}
