/*
 * Wraps one PosDetail in a padded Panel so it can be emitted as an item of a lazy list, with the
 * panel body drawn by PosDetailPanelContent.
 */
package com.caldalin.networks.owner.ui

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.caldalin.networks.owner.data.PosDetail

/** List item showing the POS contact details ([PosDetailPanelContent]) inside a [Panel]. */
private class PosDetailItem(private val detail: PosDetail, private val context: Context) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Panel(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
        ) {
            // The with block brings the member extension into scope, and invoke binds to the Panel
            // content's ColumnScope receiver.
            with(PosDetailPanelContent(detail, context)) { invoke() }
        }
    }
}

/** The contact panel as the detail pane calls it. */
@Composable
internal fun LazyItemScope.PosDetailInfo(detail: PosDetail, ctx: Context) = with(PosDetailItem(detail, ctx)) { invoke() }
