/*
 * Column content that shows one InfoRow. The row pairs a fixed label with terms.line_monthly_fee,
 * formatted by plainAmount, with a fixed suffix appended.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.caldalin.networks.owner.data.TermsOut

internal class AddNetworkLineFeePanel(
    private val
    terms: TermsOut,
) : ColumnContent {
    @Composable
    override operator fun invoke(scope: ColumnScope) {
        // Reads terms on every invocation, so the row shows whatever fee that object holds at
        // composition time.
        InfoRow(
          "\u0631\u0633\u0648\u0645 \u0627\u0644\u062e\u0637 \u0644\u0644\u062a\u0642\u0627\u0631\u064a\u0631",
          plainAmount(terms.line_monthly_fee) + " \u0631\u064a\u0627\u0644",
        )
    }
}
