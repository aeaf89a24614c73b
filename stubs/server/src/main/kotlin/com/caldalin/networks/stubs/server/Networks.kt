/*
 * Stand-in for the Owner App's backend (not available here): networks per owner with their
 * dashboard, card categories and cards, POS outlets with links and collections, and the ledger.
 * Outlets come from the data file; an outlet that "accepts" takes link requests at once and one
 * that "approves" takes collections and collection edits at once; any other leaves them pending.
 * No one buys cards here, so there are no sales: the POS channel of the ledger holds the approved
 * collections and the platform channel the line fees (Lines.kt).
 */
package com.caldalin.networks.stubs.server

import com.caldalin.networks.stubs.server.Backend.Companion.iso
import com.caldalin.networks.stubs.server.Backend.Companion.money
import com.caldalin.networks.stubs.server.Backend.Companion.plain
import com.caldalin.networks.stubs.server.Backend.Companion.positive
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URI
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

internal class Network(
    val id: String,
    val owner: Account,
    val name: String,
    val location: String?,
    val city: City,
    val billingMode: String,
    val createdAt: Instant,
) {
    var posMargin = "0"
    var widgetColor = "#0277bd"
    val categories = mutableListOf<Category>()
    val cards = mutableListOf<Card>()
    /** Outlet id to "pending" or "linked". */
    val links = mutableMapOf<String, String>()
    val collections = mutableListOf<Collection>()
    val fees = mutableListOf<Fee>()
    val lines = mutableListOf<Line>()
    var times = listOf<String>()
    var baseline: String? = null
    var scheduledSince: Instant? = null
    val reports = mutableListOf<Report>()
    var trialStart: Instant? = null
    var trialUsed = 0
    var instantState = "idle"
    var generation = 0
    var instantError: String? = null
    var instantStarted: Instant? = null
    var instantReport: String? = null
    val instantRuns = mutableListOf<Instant>()
}

internal class Category(val id: String, val price: BigDecimal, var posPercent: String? = null, var posPrice: String? = null)

internal class Card(val id: String, val categoryId: String, val username: String, val password: String, val createdAt: Instant)

internal class Collection(val id: Long, val outlet: Outlet, val createdAt: Instant, var amount: BigDecimal, var status: String) {
    var pendingAmount: BigDecimal? = null
}

/** A line fee taken on the platform channel. */
internal class Fee(val id: Long, val createdAt: Instant, val mobile: String, val amount: BigDecimal, val reason: String)

internal class Entry(
    val id: Long, val createdAt: Instant, val kind: String, val title: String, val amount: BigDecimal,
    val detail: String, val lines: List<Pair<String, String>>,
)

// ── Networks ────────────────────────────────────────────────────────────────

internal fun Backend.catalog(me: Account): JsonElement {
    val count = networks.count { it.owner === me }
    return obj(
        "cities" to Json.encodeToJsonElement(ref.cities),
        "terms" to Json.encodeToJsonElement(ref.terms),
        "networks_count" to count,
        "networks_max" to ref.networks_max,
        "can_create" to (count < ref.networks_max),
    )
}

internal fun Backend.createNetwork(me: Account, r: Req): JsonElement {
    val name = r.str("name").trim()
    val city = ref.cities.find { it.id == r.str("city_id") }
    val mode = r.str("billing_mode")
    if (name.isEmpty() || city == null || mode !in listOf("reseller", "subscription")) throw ApiError(400, "validation_error")
    if (networks.count { it.owner === me } >= ref.networks_max) throw ApiError(403, "network_limit")
    val n = Network(nextId().toString(), me, name, r.opt("location")?.trim()?.ifEmpty { null }, city, mode, now())
    networks += n
    return obj("id" to n.id)
}

/** Days left of a subscription network's trial; reseller networks have none. */
private fun Backend.subscriptionDays(n: Network): Long? =
    if (n.billingMode != "subscription") null
    else maxOf(0, ref.subscription.trial_days - ChronoUnit.DAYS.between(n.createdAt, now()))

private fun Backend.active(n: Network) = subscriptionDays(n) != 0L

internal fun Backend.networkOut(n: Network): JsonElement {
    settleLines(n)
    return obj(
        "id" to n.id,
        "name" to n.name,
        "is_active" to active(n),
        "billing_mode" to n.billingMode,
        "city" to n.city.name,
        "platform_balance" to money(ledgerEntries(n, "platform", emptyList()).sumOf { it.amount }),
        "pos_balance" to money(ledgerEntries(n, "pos", emptyList()).sumOf { it.amount }),
        "categories" to n.categories.size,
        "short_categories" to n.categories.count { c -> n.cards.count { it.categoryId == c.id } < 50 },
    )
}

internal fun Backend.dashboard(n: Network): JsonElement {
    settleLines(n)
    val host = URI(baseUrl).host
    val days = subscriptionDays(n)
    return obj(
        "network" to obj(
            "id" to n.id,
            "name" to n.name,
            "location" to n.location,
            "is_active" to active(n),
            "billing_mode" to n.billingMode,
            "pos_margin_percent" to n.posMargin,
            "widget_color" to n.widgetColor,
        ),
        "outstanding" to money(owed(n)),
        "platform_balance" to money(ledgerEntries(n, "platform", emptyList()).sumOf { it.amount }),
        "pos_balance" to money(ledgerEntries(n, "pos", emptyList()).sumOf { it.amount }),
        "mikrotik" to obj(
            "host" to host,
            "base_url" to baseUrl,
            "steps" to ref.mikrotik.steps.map { step ->
                fun fill(t: String) = t.replace("{host}", host).replace("{base_url}", baseUrl).replace("{network_id}", n.id)
                obj("title" to fill(step.title), "body" to fill(step.body), "code" to fill(step.code))
            },
        ),
        "categories" to n.categories.map { categoryOut(n, it) },
        "cards" to n.cards.map { card ->
            val c = n.categories.first { it.id == card.categoryId }
            obj(
                "id" to card.id, "username" to card.username, "password" to card.password, "sold" to false,
                "created_at" to iso(card.createdAt), "category_id" to c.id, "category_name" to plain(c.price),
                "sale_price" to plain(c.price),
            )
        },
        "ledger" to (ledgerEntries(n, "platform", emptyList()) + ledgerEntries(n, "pos", emptyList()))
            .sortedByDescending { it.id }
            .map { obj("created_at" to iso(it.createdAt), "type" to it.kind, "amount" to money(it.amount), "reference" to it.id.toString()) },
        "subscription" to days?.let { obj("status" to if (it > 0) "trial" else "expired", "days_remaining" to it) },
        "wallets" to (if (days == null) emptyList<Wallet>() else ref.wallets).let { Json.encodeToJsonElement(it) },
    )
}

internal fun Backend.setWidgetColor(n: Network, r: Req): JsonElement {
    val color = r.str("widget_color")
    if (!Regex("#[0-9A-Fa-f]{6}").matches(color)) throw ApiError(400, "validation_error")
    n.widgetColor = color
    return obj()
}

// ── Stock ───────────────────────────────────────────────────────────────────

/** The category is named after its price; what the platform keeps of a reseller sale is off the purchase price. */
private fun Backend.categoryOut(n: Network, c: Category): JsonElement {
    val margin = if (n.billingMode == "reseller") BigDecimal(ref.terms.platform_margin_percent) else BigDecimal.ZERO
    val purchase = c.price.multiply(BigDecimal(100).subtract(margin)).divide(BigDecimal(100), 2, RoundingMode.HALF_UP)
    return obj(
        "id" to c.id,
        "name" to plain(c.price),
        "sale_price" to plain(c.price),
        "purchase_price" to plain(purchase),
        "available_count" to n.cards.count { it.categoryId == c.id },
        "pos_margin_percent" to c.posPercent,
        "pos_purchase_price" to c.posPrice,
    )
}

private fun category(n: Network, id: String) = n.categories.find { it.id == id } ?: throw ApiError(404, "not_found")

internal fun Backend.addCategory(n: Network, r: Req): JsonElement {
    val c = Category(nextId().toString(), positive(r.str("sale_price")) ?: throw ApiError(400, "invalid_amount"))
    n.categories += c
    return categoryOut(n, c)
}

/** The category goes with its cards. */
internal fun Backend.deleteCategory(n: Network, id: String): JsonElement {
    val c = category(n, id)
    n.categories -= c
    n.cards.removeAll { it.categoryId == c.id }
    return obj()
}

/**
 * One card a line: "username password", or a lone username that is its own password. A line with
 * more than two fields or a field over 64 characters is malformed; a username the network already
 * has, or an earlier line of the text, is a duplicate.
 */
internal fun Backend.uploadCards(n: Network, r: Req): JsonElement {
    val c = category(n, r.str("category_id"))
    val text = r.str("cards")
    val known = n.cards.map { it.username }.toMutableSet()
    var added = 0
    var duplicates = 0
    var malformed = 0
    text.lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
        val parts = line.split(Regex("\\s+"))
        when {
            parts.size > 2 || parts.any { it.length > 64 } -> malformed++
            !known.add(parts[0]) -> duplicates++
            else -> {
                n.cards += Card(nextId().toString(), c.id, parts[0], parts.getOrElse(1) { parts[0] }, now())
                added++
            }
        }
    }
    return obj("added" to added, "duplicates" to duplicates, "malformed" to malformed)
}

private fun percent(s: String?): String? =
    s?.trim()?.toBigDecimalOrNull()?.takeIf { it >= BigDecimal.ZERO && it <= BigDecimal(100) }?.let(::plain)

internal fun Backend.setPosMargin(n: Network, r: Req): JsonElement {
    n.posMargin = percent(r.str("percent")) ?: throw ApiError(400, "validation_error")
    return obj()
}

/** "percent" and "price" set the category's own POS terms; any other mode goes back to the network margin. */
internal fun Backend.setCategoryPos(n: Network, id: String, r: Req): JsonElement {
    val c = category(n, id)
    when (r.str("mode")) {
        "percent" -> {
            c.posPercent = percent(r.opt("percent")) ?: throw ApiError(400, "validation_error")
            c.posPrice = null
        }
        "price" -> {
            c.posPrice = positive(r.opt("price"))?.let(::plain) ?: throw ApiError(400, "invalid_amount")
            c.posPercent = null
        }
        else -> {
            c.posPercent = null
            c.posPrice = null
        }
    }
    return obj()
}

// ── Ledger and sales ────────────────────────────────────────────────────────

/** Newest first. On the POS channel an entry lowers what the outlets owe: only approved collections count. */
internal fun Backend.ledgerEntries(n: Network, channel: String, posIds: List<String>): List<Entry> = when (channel) {
    "platform" -> n.fees.map {
        Entry(
            it.id, it.createdAt, "line_fee", "رسوم خط", it.amount.negate(), it.mobile,
            listOf("الخط" to it.mobile, "السبب" to it.reason, "الوقت" to iso(it.createdAt)),
        )
    }
    else -> n.collections.filter { it.status == "approved" && (posIds.isEmpty() || it.outlet.id in posIds) }.map {
        Entry(
            it.id, it.createdAt, "pos_collection", "تحصيل من نقطة بيع", it.amount.negate(), it.outlet.name,
            listOf("نقطة البيع" to it.outlet.name, "المبلغ" to money(it.amount), "الوقت" to iso(it.createdAt)),
        )
    }
}.sortedByDescending { it.id }

internal fun Backend.ledger(n: Network, r: Req): JsonElement {
    settleLines(n)
    val channel = r.query("channel")
    if (channel != "platform" && channel != "pos") throw ApiError(400, "validation_error")
    val all = ledgerEntries(n, channel, r.queryAll("pos_id"))
    val (page, next) = page(all, r) { it.id }
    val sum = money(all.sumOf { it.amount })
    return obj(
        "balance" to sum.takeIf { channel == "platform" },
        "total" to sum.takeIf { channel == "pos" },
        "entries" to page.map { e ->
            obj(
                "id" to e.id.toString(), "created_at" to iso(e.createdAt), "kind" to e.kind, "title" to e.title,
                "amount" to money(e.amount), "detail" to e.detail,
                "lines" to e.lines.map { obj("label" to it.first, "value" to it.second) },
            )
        },
        "next_cursor" to next,
    )
}

/** One page of a newest-first list: the items older than the cursor (an id), and the cursor of the next page. */
internal fun <T> page(all: List<T>, r: Req, id: (T) -> Long): Pair<List<T>, String?> {
    val limit = r.query("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 25
    val cursor = r.query("cursor")?.let { it.toLongOrNull() ?: throw ApiError(400, "validation_error") }
    val rest = all.filter { cursor == null || id(it) < cursor }
    val page = rest.take(limit)
    return page to if (rest.size > limit) id(page.last()).toString() else null
}

/** The period must read as two instants; with no buyers here, no card is ever sold in it. */
internal fun Backend.sales(r: Req): JsonElement {
    val start = runCatching { Instant.parse(r.query("start")) }.getOrNull()
    val end = runCatching { Instant.parse(r.query("end")) }.getOrNull()
    if (start == null || end == null || end < start) throw ApiError(400, "validation_error")
    return obj("sales" to emptyList<Any>())
}

// ── Points of sale ──────────────────────────────────────────────────────────

private fun Backend.outlet(id: String) = ref.outlets.find { it.id == id } ?: throw ApiError(404, "not_found")

private fun Backend.linked(n: Network, id: String) = outlet(id).takeIf { n.links[id] == "linked" } ?: throw ApiError(404, "not_found")

private fun outletOut(n: Network, o: Outlet) = obj(
    "id" to o.id, "name" to o.name, "phone_number" to o.phone_number, "city" to o.city, "location" to o.location,
    "link_status" to n.links[o.id],
)

/** Text matches the name or the phone number; the city is matched by name, "" for all. */
internal fun Backend.searchPos(n: Network, r: Req): JsonElement {
    val q = r.query("q").orEmpty().trim()
    val city = r.query("city").orEmpty().trim()
    val found = ref.outlets.filter {
        (city.isEmpty() || it.city == city) && (it.name.contains(q, ignoreCase = true) || it.phone_number.contains(q))
    }
    return obj("outlets" to found.map { outletOut(n, it) }, "cities" to ref.outlets.map { it.city }.distinct())
}

internal fun Backend.linkedPos(n: Network): JsonElement =
    JsonArray(ref.outlets.filter { n.links[it.id] == "linked" }.map { outletOut(n, it) })

internal fun Backend.requestPos(n: Network, id: String): JsonElement {
    val o = outlet(id)
    val status = if (n.links[id] == "linked" || o.accepts) "linked" else "pending"
    n.links[id] = status
    return obj("status" to status)
}

internal fun Backend.posDetail(n: Network, id: String): JsonElement {
    val o = outlet(id)
    val collected = n.collections.filter { it.outlet === o && it.status == "approved" }.sumOf { it.amount }
    return obj(
        "id" to o.id, "name" to o.name, "phone_number" to o.phone_number, "city" to o.city, "location" to o.location,
        "sales_total" to money(BigDecimal.ZERO), "collected_total" to money(collected), "owed" to money(collected.negate()),
    )
}

internal fun Backend.posActivity(n: Network, id: String, r: Req): JsonElement {
    val o = outlet(id)
    val (rows, next) = page(n.collections.filter { it.outlet === o }.sortedByDescending { it.id }, r) { it.id }
    return obj(
        "entries" to rows.map {
            obj(
                "id" to it.id.toString(), "kind" to "collection", "created_at" to iso(it.createdAt),
                "amount" to money(it.amount), "pending_amount" to it.pendingAmount?.let(::money), "status" to it.status,
            )
        },
        "next_cursor" to next,
    )
}

internal fun Backend.addCollection(n: Network, id: String, r: Req): JsonElement {
    val o = linked(n, id)
    val amount = positive(r.str("amount")) ?: throw ApiError(400, "invalid_amount")
    val c = Collection(nextId(), o, now(), amount, if (o.approves) "approved" else "pending")
    n.collections += c
    return obj("id" to c.id.toString())
}

/** An approving outlet takes the new amount at once; any other keeps it as pending_amount. */
internal fun Backend.editCollection(n: Network, id: String, collectionId: String, r: Req): JsonElement {
    val o = linked(n, id)
    val c = n.collections.find { it.outlet === o && it.id.toString() == collectionId } ?: throw ApiError(404, "not_found")
    val amount = positive(r.str("amount")) ?: throw ApiError(400, "invalid_amount")
    if (o.approves) c.amount = amount else c.pendingAmount = amount
    return obj()
}
