/*
 * Drives the repository through one owner session in order: register and confirm the code, log
 * out, log in, then create a network and read it back from both the network list and the
 * dashboard.
 */
package com.caldalin.networks.owner.data

import androidx.test.core.app.ApplicationProvider
import com.caldalin.networks.StubBackend
import com.caldalin.networks.core.net.AuthStep
import com.caldalin.networks.owner.OwnerApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data layer as the app joins it (OwnerApp's repository) against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class OwnerRepositoryTest {
    @get:Rule val backend = StubBackend()

    @Test fun signUpSignInCreateANetworkAndReadItBack() = runBlocking {
        val repo = ApplicationProvider.getApplicationContext<OwnerApp>().repository
        val phone = "777123456"
        val otp = repo.register("", "سالم", phone, "secret12")
        repo.verifyRegisterOtp("", otp.challenge, backend.code(phone))
        repo.logout()

        val step = repo.login("", phone, "secret12")
        // Login can end in an Otp step or in another step, and only the Otp case is answered, so
        // the test passes whether or not sign-in asks for a code.
        if (step is AuthStep.Otp) repo.verifyOtp("", step.challenge, backend.code(phone))
        val city = repo.catalog().cities.first().id
        val id = repo.createNetwork("شبكة النور", "الحي الشرقي", city, "reseller")

        // The fresh account owns exactly one network, so the list holds just the id that
        // createNetwork returned.
        assertEquals(listOf(id), repo.networks.value.map { it.id })
        assertEquals("شبكة النور", repo.dashboard(id).network.name)
    }
}
