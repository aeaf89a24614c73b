/*
 * Binds one outlet to a shared open callback, so each row gets its own no-argument click handler.
 */
package com.caldalin.networks.owner.ui

import com.caldalin.networks.owner.data.PosOutlet

/* Click handler of a row in LinkedPane: opens its point of sale. */
internal class LinkedPaneOpenOutlet(
    private val onOpen: (PosOutlet) -> Unit,
    private val outlet: PosOutlet,
) : () -> Unit {

    /**
     * Always passes the outlet captured at construction.
     */
    override fun invoke() {
        onOpen(outlet)
    }
}
