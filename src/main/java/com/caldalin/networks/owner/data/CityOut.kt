/*
 * Serializable city record holding a string id and a name.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class CityOut(val id: String, val name: String)
