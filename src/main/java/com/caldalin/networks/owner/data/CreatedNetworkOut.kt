/*
 * Serializable output carrying a single string id for a created network.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class CreatedNetworkOut(val id: String)
