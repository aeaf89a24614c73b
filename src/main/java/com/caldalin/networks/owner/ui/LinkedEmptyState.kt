/*
 * Renders the placeholder for an empty linked-outlet list: a storefront icon, two fixed strings
 * and one action button that hands control back to the caller.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.rounded.AddBusiness
import androidx.compose.runtime.Composable

/* Shown in LinkedPane when no point of sale is linked yet; the button opens the search. */
@Composable
internal fun LazyItemScope.LinkedEmptyState(onOpenSearch: () -> Unit) {
    // The icon and the two strings are passed positionally, and the trailing lambda supplies the
    // content placed inside EmptyState.
    EmptyState(
        Icons.Outlined.Storefront,
        "\u0644\u0627 \u0646\u0642\u0627\u0637 \u0628\u064a\u0639 \u0628\u0639\u062f",
        "\u0627\u0628\u062d\u062b \u0639\u0646 \u0646\u0642\u0637\u0629 \u0628\u064a\u0639 \u0648\u0623\u0631\u0633\u0644 \u0644\u0647\u0627 \u0637\u0644\u0628 \u0631\u0628\u0637 \u0644\u062a\u0628\u062f\u0623 \u0628\u0628\u064a\u0639 \u0643\u0631\u0648\u062a\u0643 \u0639\u0646 \u0637\u0631\u064a\u0642\u0647\u0627.",
    ) {
        // The caller's onOpenSearch is passed through unchanged as the button's click handler.
        PrimaryButton(
            "\u0625\u0636\u0627\u0641\u0629 \u0646\u0642\u0637\u0629 \u0628\u064a\u0639",
            onOpenSearch,
            icon = Icons.Rounded.AddBusiness,
        )
    }
}
