/*
 * The signed-out screens: sign in or create an account, the one-time code step, and the forgot
 * password steps (phone, code, new password). Like the other screens they only show an OwnerUi
 * snapshot and report every edit and action upward; the code and new-password screens also serve
 * the password change of a signed-in owner. Errors show in the error banner with its countdown.
 */
package com.caldalin.networks.owner.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockReset
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.PhoneIphone
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.core.ui.rateLimitText
import com.caldalin.networks.owner.OwnerUi
import com.caldalin.networks.owner.R

/** Phone + password, or with [OwnerUi.registering] the account form (name, phone, password twice). */
@Composable
internal fun LoginScreen(
    ui: OwnerUi,
    onPhone: (String) -> Unit,
    onPassword: (String) -> Unit,
    onName: (String) -> Unit,
    onConfirm: (String) -> Unit,
    onRegistering: (Boolean) -> Unit,
    onLogin: () -> Unit,
    onRegister: () -> Unit,
    onStartReset: () -> Unit,
    onDismissError: () -> Unit,
) {
    val registering = ui.registering
    AuthColumn(
        title = if (registering) "إنشاء حساب" else "تسجيل الدخول",
        subtitle = if (registering) "أنشئ حسابك لإدارة شبكاتك" else "أدخل رقم جوالك وكلمة السر",
        ui = ui,
        onDismissError = onDismissError,
        // Back on the account form returns to sign in.
        onBack = if (registering) ({ onRegistering(false) }) else null,
    ) {
        // The note a password change or reset leaves for the next sign in.
        if (!registering) Banner(ui.passwordNote, Tone.Positive)
        if (registering) {
            InputField(
                value = ui.name, onValueChange = onName, label = "الاسم",
                modifier = Modifier.testTag("name"), leadingIcon = Icons.Rounded.Person,
            )
        }
        PhoneField(ui.phone, onPhone)
        InputField(
            value = ui.password, onValueChange = onPassword, label = "كلمة السر",
            modifier = Modifier.testTag("password"), leadingIcon = Icons.Rounded.Lock,
            keyboardType = KeyboardType.Password,
        )
        if (registering) {
            InputField(
                value = ui.confirm, onValueChange = onConfirm, label = "تأكيد كلمة السر",
                modifier = Modifier.testTag("confirm"), leadingIcon = Icons.Rounded.Lock,
                keyboardType = KeyboardType.Password,
            )
        }
        PrimaryButton(
            text = if (registering) "إنشاء الحساب" else "دخول",
            onClick = if (registering) onRegister else onLogin,
            modifier = Modifier.fillMaxWidth(),
            enabled = !ui.busy,
            loading = ui.busy,
        )
        if (!registering) {
            GhostButton("نسيت كلمة السر؟", onStartReset, icon = Icons.Rounded.LockReset, tone = Tone.Brand)
        }
        GhostButton(
            text = if (registering) "لديك حساب؟ سجّل الدخول" else "إنشاء حساب جديد",
            onClick = { onRegistering(!registering) },
            icon = if (registering) Icons.AutoMirrored.Rounded.ArrowBack else Icons.Rounded.PersonAdd,
            tone = Tone.Brand,
        )
    }
}

/**
 * The code step of sign in, sign up, the forgot-password flow and the password change: digits
 * only, resend once the server's wait ([OwnerUi.otpResendAt]) has run out, and a way back.
 */
@Composable
internal fun OtpScreen(
    ui: OwnerUi,
    title: String,
    onOtp: (String) -> Unit,
    onVerify: () -> Unit,
    onResend: () -> Unit,
    backLabel: String,
    onBack: () -> Unit,
    onDismissError: () -> Unit,
) {
    AuthColumn(title, "أدخل الرمز المرسل إلى ${ui.phone.ifBlank { ui.mePhone }}", ui, onDismissError, onBack) {
        Banner(ui.otpNote, Tone.Positive)
        InputField(
            value = ui.otpCode, onValueChange = onOtp, label = "رمز التحقق",
            modifier = Modifier.testTag("code"), keyboardType = KeyboardType.Number,
        )
        PrimaryButton(
            text = "تأكيد",
            onClick = onVerify,
            modifier = Modifier.fillMaxWidth(),
            enabled = !ui.busy && ui.otpCode.isNotEmpty(),
            loading = ui.busy,
        )
        // Counts down to the resend time; null once it has passed.
        val wait = rateLimitText(ui.otpResendAt, "إعادة الإرسال بعد")
        TonalButton(
            text = wait ?: "إعادة إرسال الرمز",
            onClick = onResend,
            modifier = Modifier.fillMaxWidth(),
            enabled = wait == null && !ui.busy,
        )
        GhostButton(backLabel, onBack, icon = Icons.AutoMirrored.Rounded.ArrowBack, tone = Tone.Neutral)
    }
}

/** First step of the forgot-password flow: the phone the code goes to. */
@Composable
internal fun ForgotPhoneScreen(
    ui: OwnerUi,
    onPhone: (String) -> Unit,
    onSend: () -> Unit,
    onExit: () -> Unit,
    onDismissError: () -> Unit,
) {
    AuthColumn("نسيت كلمة السر", "أدخل رقم جوالك لنرسل لك رمز التحقق", ui, onDismissError, onExit) {
        PhoneField(ui.phone, onPhone)
        PrimaryButton(
            text = "إرسال الرمز",
            onClick = onSend,
            modifier = Modifier.fillMaxWidth(),
            enabled = !ui.busy && ui.phone.isNotBlank(),
            loading = ui.busy,
        )
        GhostButton("رجوع", onExit, icon = Icons.AutoMirrored.Rounded.ArrowBack, tone = Tone.Neutral)
    }
}

/** The new password, typed twice; the view model checks its length and that both match. */
@Composable
internal fun NewPasswordScreen(
    ui: OwnerUi,
    onSave: (String, String) -> Unit,
    onCancel: () -> Unit,
    onDismissError: () -> Unit,
) {
    var password by rememberSaveable { mutableStateOf("") }
    var again by rememberSaveable { mutableStateOf("") }
    AuthColumn("كلمة سر جديدة", "اختر كلمة سر من 6 أحرف على الأقل", ui, onDismissError, onCancel) {
        InputField(
            value = password, onValueChange = { password = it }, label = "كلمة السر الجديدة",
            modifier = Modifier.testTag("new"), leadingIcon = Icons.Rounded.Lock,
            keyboardType = KeyboardType.Password,
        )
        InputField(
            value = again, onValueChange = { again = it }, label = "أعد كتابة كلمة السر",
            modifier = Modifier.testTag("again"), leadingIcon = Icons.Rounded.Lock,
            keyboardType = KeyboardType.Password,
        )
        PrimaryButton(
            text = "حفظ",
            onClick = { onSave(password, again) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !ui.busy,
            loading = ui.busy,
        )
        GhostButton("إلغاء", onCancel, icon = Icons.AutoMirrored.Rounded.ArrowBack, tone = Tone.Neutral)
    }
}

@Composable
private fun PhoneField(phone: String, onPhone: (String) -> Unit) = InputField(
    value = phone, onValueChange = onPhone, label = "رقم الجوال",
    modifier = Modifier.testTag("phone"), leadingIcon = Icons.Rounded.PhoneIphone,
    keyboardType = KeyboardType.Phone,
)

/** The frame every sign-in screen shares: logo, title, subtitle and the error banner above the form. */
@Composable
private fun AuthColumn(
    title: String,
    subtitle: String,
    ui: OwnerUi,
    onDismissError: () -> Unit,
    onBack: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    if (onBack != null) BackHandler(onBack = onBack)
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(R.drawable.ic_logo_mark), contentDescription = null, Modifier.size(72.dp))
        Text(title, color = Owner.colors.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = Owner.colors.muted, fontSize = 14.sp, textAlign = TextAlign.Center)
        ErrorBanner(ui.error, ui.retryUntilMillis, onDismissError)
        content()
    }
}
