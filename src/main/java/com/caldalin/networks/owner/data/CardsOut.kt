/*
 * Serializable counts of added, duplicate and malformed items, each defaulting to zero when
 * absent.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class CardsOut(val added: Int = 0, val duplicates: Int = 0, val malformed: Int = 0)
