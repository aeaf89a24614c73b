/*
 * Draws the back drawable at a fixed 22dp, tinted with cream, with an Arabic content description
 * for screen readers. It takes no parameters or modifier, so placement and click handling must be
 * added around it.
 */
package com.caldalin.networks.core.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun ScreenHeaderBackIcon() {
    Image(
        painter = painterResource(R.drawable.ic_back),
        contentDescription = "رجوع",
        modifier = Modifier.size(22.dp),
        colorFilter = ColorFilter.tint(Cream)
    )
}
