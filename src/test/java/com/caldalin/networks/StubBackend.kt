package com.caldalin.networks

import android.os.Handler
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.caldalin.networks.owner.data.OwnerRepository
import com.caldalin.networks.stubs.keystore.AndroidKeyStoreStandIn
import com.caldalin.networks.stubs.server.OwnerStubServer
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Starts the stand-in backend on 127.0.0.1 for one test and points the app at it through the
 * Firebase stand-in's setting; installs the Android Keystore stand-in the session store needs.
 * Rules of a UI test come after it (createAndroidComposeRule with a higher order).
 */
class StubBackend : ExternalResource() {
    lateinit var server: OwnerStubServer

    override fun before() {
        // The library caches its view-model factory, with the first test's Application, in a
        // static that outlives Robolectric's per-test Application: each test starts afresh.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
        // Compose's UI dispatcher is a static too: a task it had posted when Robolectric reset the
        // main looper is gone, and it posts none while that one is pending, so state written off
        // the composition (a loaded logo) would never be applied. Post it again.
        AndroidUiDispatcher.Main[ContinuationInterceptor].let { ui ->
            fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(ui)
            if (field("scheduledTrampolineDispatch") == true) (field("handler") as Handler).post(field("dispatchCallback") as Runnable)
        }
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

    /**
     * Signs [phone] up through the app's own repository (code read from the server), so the app
     * starts signed in, and creates a network; returns the network's id.
     */
    fun ownerWithNetwork(
        repo: OwnerRepository,
        phone: String = "777000001",
        network: String = "شبكة النور",
    ): String = runBlocking {
        val otp = repo.register("", "مالك الشبكة", phone, "secret12")
        repo.verifyRegisterOtp("", otp.challenge, code(phone))
        repo.createNetwork(network, "", repo.catalog().cities.first().id, "reseller")
    }
}
