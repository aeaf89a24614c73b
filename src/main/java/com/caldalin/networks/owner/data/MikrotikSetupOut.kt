/*
 * Groups a host, base URL and ordered steps; any missing field decodes as empty.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable
data class MikrotikSetupOut(
    val host: String = "",
    val base_url: String = "",
    val steps: List<MikrotikStepOut> = emptyList(),
)
