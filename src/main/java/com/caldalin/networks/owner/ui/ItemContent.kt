/*
 * What the list and panel pieces implement: each piece takes its values in its constructor and is
 * drawn where its scope is, as item { with(piece) { invoke() } } in a lazy list or
 * Panel { piece(this) }, or piece() in a slot's lambda. Kotlin takes no extension-function type as a
 * supertype, and a composable function type as one fails when called, so these stand in for them.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** A lazy-list item's content. */
interface LazyItemContent {
    @Composable
    fun LazyItemScope.invoke()
}

/** A lazy-list item's content, picked by the item's index. */
interface LazyIndexedItemContent {
    @Composable
    fun LazyItemScope.invoke(index: Int)
}

/** Content drawn in a column, given the column's scope. */
interface ColumnContent {
    @Composable
    operator fun invoke(scope: ColumnScope)
}

/** Content of a composable slot. */
interface SlotContent {
    @Composable
    operator fun invoke()
}
