/*
 * Serializable payload pairing a required mode with optional percent and price strings, both null
 * by default.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class CategoryPosIn(val mode: String, val percent: String? = null, val price: String? = null)
