package com.caldalin.networks.stock;

/** Android resource identifiers for the Stock App. */
public final class R {

    private R() {
    }
}
