/*
 * Builds a WhatsApp chat link from a loosely typed phone number.
 */
package com.caldalin.networks.core.ui

/**
 * رابط wa.me لرقم هاتف، أو null إن كان عدد أرقامه أقل من 9.
 * تُحذف كل الرموز غير الرقمية، وتُضاف 967 في البداية إن لم يبدأ الرقم بها.
 */
fun whatsappUri(raw: String?): String? {
    val digits = (raw ?: "").filter { it.isDigit() }
    if (digits.length < 9) return null // رقم قصير جداً
    // For example, "77 123-4567" keeps nine digits and becomes 967771234567.
    val intl = if (digits.startsWith("967")) digits else "967$digits"
    return "https://wa.me/$intl"
}
