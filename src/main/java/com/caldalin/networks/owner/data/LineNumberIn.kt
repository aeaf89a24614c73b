/*
 * Holds one mobile string as a kotlinx.serialization payload.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

/**
 * With no default value, decoding fails when the new_mobile key is absent.
 */
@Serializable
data class LineNumberIn(
    val new_mobile:String
)
