/*
 * Turns failures into the Arabic text the screens show, and server detail keys into their
 * messages. retryUntilMillis gives the epoch-millisecond deadline of a rate limit, or 0.
 */
package com.caldalin.networks.core.net

import java.io.IOException

fun uiMessage(e: Throwable): String = when (e) {
    is SessionExpired -> "انتهت الجلسة. سجّل الدخول من جديد"
    is ApiException -> describeApiDetail(e.code, e.detail ?: "")
    is IOException -> "تعذر الاتصال بالسيرفر"
    // The repository's own failures already carry their Arabic message.
    is IllegalStateException -> e.message ?: "حدث خطأ غير متوقع"
    else -> "حدث خطأ غير متوقع"
}

@JvmName("uiMessageExt")
fun Throwable.uiMessage(): String = uiMessage(this)

fun retryUntilMillis(e: Throwable): Long = (e as? ApiException)?.retryAt ?: 0L

@JvmName("retryUntilMillisExt")
fun Throwable.retryUntilMillis(): Long = retryUntilMillis(this)

/** Known keys get their own text; any other key falls back to a text for the status. */
fun describeApiDetail(code: Int, detail: String): String = when (detail) {
    "invalid_credentials" -> "رقم الجوال أو كلمة السر غير صحيحة"
    "invalid_password" -> "كلمة السر يجب أن تكون 6 أحرف على الأقل"
    "phone_taken" -> "رقم الجوال مسجّل مسبقاً"
    "invalid_otp" -> "رمز التحقق غير صحيح"
    "otp_expired" -> "انتهت صلاحية الرمز. ابدأ من جديد"
    "resend_too_soon" -> "انتظر قليلاً قبل طلب رمز جديد"
    "rate_limited" -> "محاولات كثيرة. حاول لاحقاً"
    "unauthorized" -> "انتهت الجلسة. سجّل الدخول من جديد"
    "not_found" -> "العنصر غير موجود"
    "network_limit" -> "بلغت الحد الأقصى لعدد الشبكات"
    "invalid_amount" -> "المبلغ غير صالح"
    "duplicate_line" -> "هذا الرقم مضاف مسبقاً"
    "line_limit" -> "بلغت الحد الأقصى لعدد الخطوط"
    "instant_limit" -> "استنفدت التقارير الفورية المتاحة"
    "report_failed" -> "تعذر إنشاء التقرير"
    "validation_error" -> "البيانات المدخلة غير صالحة"
    else -> when (code) {
        401 -> "انتهت الجلسة. سجّل الدخول من جديد"
        403 -> "غير مسموح بهذا الإجراء"
        404 -> "العنصر غير موجود"
        429 -> "محاولات كثيرة. حاول لاحقاً"
        in 500..599 -> "خطأ في السيرفر. حاول لاحقاً"
        else -> "تعذر إتمام الطلب"
    }
}
