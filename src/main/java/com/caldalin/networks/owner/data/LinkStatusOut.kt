/*
 * Single-field serializable record that carries a status as a required, unconstrained string.
 */
package com.caldalin.networks.owner.data

import kotlinx.serialization.Serializable

@Serializable data class LinkStatusOut(val status: String)
