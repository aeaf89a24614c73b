/*
 * Serializable wrapper that carries a single string id and nothing else.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class CollectionIdOut(val id: String)
