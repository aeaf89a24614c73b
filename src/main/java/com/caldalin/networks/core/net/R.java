package com.caldalin.networks.core.net;

/** Android resource identifiers; this module declares none. */
public final class R {

    private R() {}
}
