/*
 * Holds one step's title, body and code text; each defaults to empty when absent.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class MikrotikStepOut(
    val title: String = "",
    val body: String = "",
    val code: String = "",
)
