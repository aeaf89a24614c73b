/*
 * Draws a dialog's bold add-button label, whose colour depends on whether an amount has been
 * entered.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import java.math.BigDecimal

internal class AddCategoryDialogButtonText(private val amount: BigDecimal?,) {
  // Label of the dialog's add button; shown faint while no amount is set.
  @Composable
  operator fun invoke(rowScope: RowScope) {
    // Only null counts as unset: an amount of BigDecimal.ZERO is non-null and still gets
    // brandText.
    Text(
      "\u0625\u0636\u0627\u0641\u0629",
      color = if (amount != null) Owner.colors.brandText else Owner.colors.faint,
      fontWeight = FontWeight.Bold,
    )
  }
}
