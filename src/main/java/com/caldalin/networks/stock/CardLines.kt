/*
 * Turns pasted text into new card records, one per line, and builds the SMS text sent with a card.
 * A line counts as a duplicate if its username matches one of the given existing usernames or an
 * earlier line of the same text.
 */
package com.caldalin.networks.stock

internal fun parseCardLines(
    text: String,
    existingUsernames: Set<String>,
): CardImport {
    val cards = mutableListOf<CardLine>()
    val usernames = existingUsernames
        .map { it.trim() }
        .toMutableSet()
    var skippedDuplicates = 0
    var skippedInvalid = 0

    text.split('\n').forEach { rawLine ->
        val line = rawLine.trim()
        if (line.isEmpty()) return@forEach

        // Splits only at the first whitespace run, so "u1 p 1" gives username u1 and password "p
        // 1", while a bare "u2" gets password u2.
        val parts = line.split(Regex("""\s+"""), limit = 2)
        val username = parts[0].trim()
        val password = parts.getOrNull(1)?.trim().orEmpty().ifEmpty { username }

        when {
            username.isEmpty() -> skippedInvalid++
            username in usernames -> skippedDuplicates++
            else -> {
                // Adding the username here makes a repeat later in the same text count as a
                // duplicate.
                usernames += username
                cards += CardLine(username, password)
            }
        }
    }

    return CardImport(
        accepted = cards,
        duplicates = skippedDuplicates,
        malformed = skippedInvalid,
    )
}

/**
 * Card-delivery SMS text. The password is left out when it equals the username.
 */
internal fun cardSmsBody(
    networkName: String,
    categoryName: String,
    username: String,
    password: String,
): String {
    val network = networkName.trim().ifEmpty { "الشبكة" }
    val category = categoryName.trim().ifEmpty { "الفئة" }
    val base = "كرت شبكة $network، فئة $category رقم الكرت: $username"
    return if (password == username) base else "$base الرمز: $password"
}
