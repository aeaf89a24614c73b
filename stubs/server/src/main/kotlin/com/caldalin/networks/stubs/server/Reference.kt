/*
 * Stand-in for the Owner App's backend (not available here): the reference data the app reads but
 * cannot create, read from the one data file owner-server-data.json. Terms, cities, wallets and
 * Mikrotik steps carry the app's own field names, so they go out on the wire as they are.
 */
package com.caldalin.networks.stubs.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
internal class Reference(
    val support_whatsapp: String,
    val otp: OtpRules,
    val networks_max: Int,
    val terms: Terms,
    val cities: List<City>,
    val subscription: SubscriptionRules,
    val wallets: List<Wallet>,
    val mikrotik: Mikrotik,
    val lines: LineRules,
    val outlets: List<Outlet>,
) {
    companion object {
        fun load(): Reference {
            val text = Reference::class.java.getResourceAsStream("/owner-server-data.json")!!
                .use { it.readBytes().toString(Charsets.UTF_8) }
            return format.decodeFromString(serializer(), text)
        }

        /** The data file's "_about" note is not data. */
        private val format = Json { ignoreUnknownKeys = true }
    }
}

/** Seconds: the wait before a code may be resent, how long a code and a reset ticket hold. */
@Serializable
internal class OtpRules(val resend_after: Int, val code_seconds: Long, val ticket_seconds: Long)

@Serializable
internal class Terms(
    val platform_margin_percent: String,
    val subscription_fee: String,
    val subscription_days: Int,
    val line_monthly_fee: String,
)

@Serializable
internal class City(val id: String, val name: String)

@Serializable
internal class SubscriptionRules(val trial_days: Long)

@Serializable
internal class Wallet(val name: String, val status: String)

/** Step texts may hold {host}, {base_url} and {network_id}, filled in per network. */
@Serializable
internal class Mikrotik(val steps: List<MikrotikStep>)

@Serializable
internal class MikrotikStep(val title: String, val body: String, val code: String)

@Serializable
internal class LineRules(
    val max_lines: Int,
    val max_scheduled: Int,
    val max_instant: Int,
    val instant_seconds: Double,
    val trial: TrialRules,
    val kinds: List<LineKind>,
)

@Serializable
internal class TrialRules(val days: Long, val max_lines: Int)

/** A line's simulated bundle: bundle_gb spread evenly over a cycle of cycle_days from the line's creation. */
@Serializable
internal class LineKind(
    val id: String,
    /** A logo the server serves under /static/ (a placeholder image in this module's resources). */
    val icon_url: String,
    val label: String,
    val `package`: String,
    val bundle_gb: Int,
    val cycle_days: Int,
    val min_bill: String,
)

/**
 * An outlet that accepts takes link requests at once, one that approves takes collections and
 * their edits at once; others leave them pending.
 */
@Serializable
internal class Outlet(
    val id: String,
    val name: String,
    val phone_number: String,
    val city: String,
    val location: String,
    val accepts: Boolean,
    val approves: Boolean,
)
