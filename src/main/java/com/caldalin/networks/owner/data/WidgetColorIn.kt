/*
 * Serializable payload holding a single color string for kotlinx.serialization.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class WidgetColorIn(val widget_color: String)
