/*
 * Serializable catalog of cities, terms, network count and limit, plus a creation flag.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys, and snake_case property names
 * serve directly as the serialized keys.
 */
@Serializable
data class CatalogOut(
    val cities: List<CityOut> = emptyList(),
    val terms: TermsOut = TermsOut(),
    val networks_count: Int = 0,
    val networks_max: Int = 0,
    val can_create: Boolean = false,
)
