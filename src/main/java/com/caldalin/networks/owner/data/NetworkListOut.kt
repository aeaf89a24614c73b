/*
 * Wraps serialized networks; a missing networks field decodes as an empty list.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class NetworkListOut(
    val networks: List<NetworkOut> = emptyList(),
)
