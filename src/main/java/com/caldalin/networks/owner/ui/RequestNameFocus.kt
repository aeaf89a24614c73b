/*
 * Requests focus on nameFocus, discarding any exception the request throws.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.ui.focus.FocusRequester

internal fun requestNameFocus(nameFocus: FocusRequester) {
  runCatching {
    nameFocus.requestFocus()
  }
}
