/*
 * Wraps sale records; a missing sales field decodes as an empty list.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class SalesOut(
    val sales: List<SaleOut> = emptyList(),
)
