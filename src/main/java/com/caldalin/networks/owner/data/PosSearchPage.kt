/*
 * Serializable page of outlets and city names; a list missing from the input decodes as empty.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class PosSearchPage(
    val outlets: List<PosOutlet> = emptyList(),
    val cities: List<String> = emptyList(),
)
