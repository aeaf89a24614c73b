/*
 * Holds a set of UI values and callbacks. When called with a Composer and an Int, it passes all of
 * them in constructor order, followed by those two arguments, to ownerStockLambda1.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.caldalin.networks.owner.OwnerUi

class OwnerStockLambda1(private val ownerUi: OwnerUi,private val leading: @Composable (() -> Unit),private val trailing: @Composable (() -> Unit),private val onSelect: ((String) -> Unit),private val label: @Composable (() -> Unit),private val icon: @Composable (() -> Unit),private val onDismiss: (() -> Unit),private val action: @Composable ColumnScope.() -> Unit,private val onConfirm: (() -> Unit),private val index: Int,) : Function2<Composer, Int, Unit> {
  /**
   * Every call forwards the same stored values; only p1 and p2 vary between calls.
   */
  override operator fun invoke(p1: Composer, p2: Int) = ownerStockLambda1(ownerUi, leading, trailing, onSelect, label, icon,onDismiss, action, onConfirm, index, p1, p2)
}
