package com.caldalin.networks

import com.caldalin.networks.stubs.keystore.AndroidKeyStoreStandIn
import com.caldalin.networks.stubs.server.OwnerStubServer
import org.junit.rules.ExternalResource

/**
 * Starts the stand-in backend on 127.0.0.1 for one test and points the app at it through the
 * Firebase stand-in's setting; installs the Android Keystore stand-in the session store needs.
 */
class StubBackend : ExternalResource() {
    lateinit var server: OwnerStubServer

    override fun before() {
        AndroidKeyStoreStandIn.install()
        server = OwnerStubServer().start()
        System.setProperty("server_base_url", server.baseUrl)
    }

    override fun after() {
        server.stop()
        System.clearProperty("server_base_url")
    }

    /** The one-time code the server last "sent" to [phone]. */
    fun code(phone: String): String = checkNotNull(server.lastCode(phone)) { "no code for $phone" }
}
