package com.caldalin.networks.owner.ui

/** Computed top-up proration: the amount due together with the remaining and day counts. */
internal data class Proration(val amount: String, val remaining: Int, val days: Int)
