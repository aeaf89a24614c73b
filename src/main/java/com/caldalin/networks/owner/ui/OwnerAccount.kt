/*
 * Renders the owner's account screen and the selected network's settings pane as Compose UI driven
 * entirely by an OwnerUi snapshot. Every change is reported upward through callbacks rather than
 * applied here. OwnerAccountScreen shows identity, errors, settings and logout, and holds password
 * change and logout behind confirmation dialogs kept in local state. NetworkSettingsPane reads the
 * dashboard for network info, subscription and wallet rows, then hands the router setup data to
 * MikrotikPanel. Status strings from the data layer are mapped to labels and colors by small
 * when-based helpers, with unknown values falling back to a muted or raw form.
 */
package com.caldalin.networks.owner.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.LockReset
import androidx.compose.material.icons.rounded.PhoneIphone
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.core.ui.ThemeMode
import com.caldalin.networks.owner.OwnerUi
import com.caldalin.networks.owner.data.MikrotikSetupOut
import com.caldalin.networks.owner.data.SubscriptionOut
import com.caldalin.networks.owner.data.WalletOut

/**
 * Stateless apart from the two dialog flags: theme selection, password change and logout are all
 * delegated to the caller, so the screen only reflects whatever ui and theme it is given on the
 * next recomposition.
 */
@Composable
fun OwnerAccountScreen(
    ui: OwnerUi,
    dark: Boolean,
    theme: String,
    networkCount: Int,
    onBack: () -> Unit,
    onStartPasswordChange: () -> Unit,
    onTheme: (String) -> Unit,
    onLogout: () -> Unit,
    onDismissError: () -> Unit,
) {
    // Each flag is remembered per composition, so an open dialog survives recomposition but not
    // leaving the screen; confirming or dismissing resets the flag before the callback runs.
    var confirmLogout by remember { mutableStateOf(false) }
    var confirmPassword by remember { mutableStateOf(false) }

    // Intercepts system back and routes it through the same onBack as the top bar arrow, so both
    // exits behave identically.
    BackHandler(onBack = onBack)

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding(),
    ) {
        TopBar(title = "حسابي", onBack = onBack)

        if (!ui.meReady) {
            LoadingBox()
            // Column is inline, so this return leaves OwnerAccountScreen itself, not just the
            // column; while the profile is not ready, the confirmation dialogs further down are
            // not composed either.
            return
        }

        // The scroll state is remembered here, so the scroll position persists across
        // recompositions with new ui values.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 32.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // بطاقة الهوية الرئيسية
            HeroCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // الحرف الأول كأفاتار
                    Box(
                        Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.20f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The avatar shows the first character after trimming surrounding
                        // whitespace; a blank name such as "  " trims to empty, firstOrNull
                        // returns null, and the fallback character is shown instead.
                        Text(
                            text = ui.meName.trim().firstOrNull()?.toString() ?: "؟",
                            color = Color.White,
                            fontSize = 26.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Spacer(Modifier.width(14.dp))
                    // weight(1f) gives the name column the row width left after the 64dp avatar
                    // and spacer, so long names wrap instead of pushing the layout.
                    Column(Modifier.weight(1f)) {
                        Text(
                            ui.meName.ifBlank { "الحساب" },
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // For a blank phone the whole phone row is omitted rather than showing an
                        // empty line.
                        if (ui.mePhone.isNotBlank()) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    Icons.Rounded.PhoneIphone, null,
                                    Modifier.size(14.dp), tint = Color.White.copy(alpha = 0.80f),
                                )
                                Spacer(Modifier.width(4.dp))
                                Text(ui.mePhone, color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))
                HeroStat(
                    label = "الشبكات المرتبطة بحسابك",
                    value = "$networkCount",
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // The banner also appears with a null error when a retry deadline is pending, so
            // ErrorBanner receives both cases; a retryUntilMillis of 0 means no deadline.
            if (ui.error != null || ui.retryUntilMillis > 0L) {
                ErrorBanner(ui.error, ui.retryUntilMillis, onDismiss = onDismissError)
            }

            // الإعدادات
            Panel(padding = PaddingValues(0.dp)) {
                // The panel has no padding of its own: the title and the theme block take the rows' 16dp inset.
                Text("الإعدادات", Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp), color = Owner.colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(12.dp))

                // Tapping only opens the confirmation dialog; onStartPasswordChange is called only
                // after the user confirms.
                SettingRow(
                    icon = Icons.Rounded.LockReset,
                    title = "تغيير كلمة السر",
                    subtitle = "عبر رمز تحقق إلى رقم جوالك",
                    onClick = { confirmPassword = true },
                    trailing = { Chevron() },
                )

                Divider()

                // أسلوب العرض — مقطع.
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconBadge(Icons.Rounded.LightMode, Tone.Brand)
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) {
                            Text("أسلوب عرض التطبيق", color = Owner.colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Text("تلقائي يتبع إعداد الجهاز.", color = Owner.colors.muted, fontSize = 12.sp)
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // The current theme string selects the highlighted chip; a new choice goes
                    // straight to onTheme and shows up once the caller passes an updated theme
                    // back.
                    ThemeChoices(theme, onTheme)
                }
            }

            // passwordNote is a success message, shown in the positive tone whenever the state
            // carries one.
            if (ui.passwordNote != null) {
                Banner(ui.passwordNote, tone = Tone.Positive, icon = Icons.Rounded.CheckCircle)
            }

            // ── تواصل مع الدعم ────────────────────────
            SupportChatButton(number = ui.supportWhatsapp, modifier = Modifier.fillMaxWidth())

            // تسجيل الخروج
            GhostButton(
                text = "تسجيل الخروج",
                onClick = { confirmLogout = true },
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.AutoMirrored.Rounded.Logout,
                tone = Tone.Negative,
            )
        }
    }

    // The dialogs are composed after the outer Column so they overlay the screen content.
    if (confirmPassword) {
        ConfirmDialog(
            title = "تغيير كلمة السر",
            body = "سنرسل رمز تحقق إلى رقم جوالك.",
            confirmLabel = "موافق",
            onConfirm = { confirmPassword = false; onStartPasswordChange() },
            onDismiss = { confirmPassword = false },
        )
    }
    if (confirmLogout) {
        ConfirmDialog(
            title = "تسجيل الخروج",
            body = "هل تريد الخروج من حسابك على هذا الجهاز؟",
            confirmLabel = "خروج",
            tone = Tone.Negative,
            onConfirm = { confirmLogout = false; onLogout() },
            onDismiss = { confirmLogout = false },
        )
    }
}

/* ═══════════════════════════════════════════════════════════════════════════
   إعدادات الشبكة المختارة (معلومات + نظام + ميكروتك)
   ═══════════════════════════════════════════════════════════════════════════ */

@Composable
fun NetworkSettingsPane(
    ui: OwnerUi,
    onColor: (String) -> Unit,
) {
    // The spinner replaces the pane only on the first load; when a dashboard is already present, a
    // refresh keeps showing the previous data instead of blanking it.
    if (ui.loadingDash && ui.dashboard == null) {
        LoadingBox()
        return
    }

    val d = ui.dashboard
    // Both d and n may be null, so every field below falls back to the selected network summary or
    // a dash.
    val n = d?.network

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // ── معلومات الشبكة ─────────────────────────────────────────────────
        Panel(padding = PaddingValues(horizontal = 16.dp, vertical = 6.dp)) {
            // The name comes from the dashboard network first, then the selected network entry,
            // then an empty string.
            InfoRow("اسم الشبكة", n?.name ?: ui.selected?.name ?: "")
            Divider()
            InfoRow("الموقع", n?.location?.takeIf { it.isNotBlank() } ?: "—")
            Divider()
            // When neither source knows the state, the network is treated as running, so a missing
            // value never displays as stopped.
            val active = n?.is_active ?: ui.selected?.is_active ?: true
            InfoRow("الحالة", if (active) "تعمل" else "متوقفة", if (active) Owner.colors.positive else Owner.colors.negative)
            Divider()
            // Any billing mode other than exactly "subscription", including null, is shown as
            // commission, and the subscription and wallet rows are skipped.
            val isSub = n?.billing_mode == "subscription"
            InfoRow("نظام الفوترة", if (isSub) "اشتراك" else "عمولة")
            if (isSub) {
                val sub = d?.subscription
                Divider()
                InfoRow("حالة الاشتراك", subscriptionLabel(sub), subscriptionColor(sub?.status))
                Divider()
                WalletRows(d?.wallets ?: emptyList())
            }
            Divider()
            // The margin is formatted with plainAmount and suffixed with a percent sign; a null
            // margin shows a dash.
            val marginText = n?.pos_margin_percent?.let { "${plainAmount(it)}%" } ?: "—"
            InfoRow("نسبة نقاط البيع", marginText)
        }

        // ── تواصل مع الدعم ────────────────────────
        SupportChatButton(number = ui.supportWhatsapp, modifier = Modifier.fillMaxWidth())

        // ── إعدادات الميكروتك ──────────────────────────────────────────────
        MikrotikPanel(d?.mikrotik, ui.url, n?.widget_color ?: "#0277bd", onColor)
    }
}

/**
 * Combines the status label with the remaining days. Status "active" with days_remaining 12 yields
 * the label followed by " · 12" and the day word. "expired" with 5 days yields only the label, and
 * so does "trial" with 0 or null days.
 */
private fun subscriptionLabel(sub: SubscriptionOut?): String {
    val label = when (sub?.status) {
        "active" -> "نشط"
        "expired" -> "منتهي"
        "trial" -> "تجريبي"
        "cancelled" -> "ملغى"
        else -> "لا يوجد اشتراك"
    }
    val days = sub?.days_remaining ?: 0
    return if ((sub?.status == "active" || sub?.status == "trial") && days > 0) "$label · $days يوماً" else label
}

/**
 * Active and trial share the positive color, and expired and cancelled the negative one; a null or
 * unknown status, which also covers the no-subscription case, falls to muted.
 */
@Composable
private fun subscriptionColor(status: String?): Color = when (status) {
    "active", "trial" -> Owner.colors.positive
    "expired", "cancelled" -> Owner.colors.negative
    else -> Owner.colors.muted
}

/**
 * Collapsible section: the header row always shows the wallet count, and toggling the local open
 * state reveals or hides the list.
 */
@Composable
private fun WalletRows(wallets: List<WalletOut>) {
    var open by remember { mutableStateOf(false) }
    // Animates the chevron between 0 and 180 degrees, so it points down when collapsed and up when
    // expanded.
    val arrow by animateFloatAsState(if (open) 180f else 0f, label = "wallets")
    // صف مطوي يعرض عدد المحافظ؛ النقر عليه يفتح التفاصيل أو يطويها.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { open = !open }
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("المحافظ", color = Owner.colors.muted, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text("${wallets.size}", color = Owner.colors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(6.dp))
        Icon(
            Icons.Rounded.ExpandMore, null,
            tint = Owner.colors.muted,
            modifier = Modifier.rotate(arrow).size(18.dp),
        )
    }
    // تفاصيل المحافظ عند الفتح.
    AnimatedVisibility(open) {
        Column {
            // An empty list still expands, showing a placeholder message instead of nothing.
            if (wallets.isEmpty()) {
                Text("لا محافظ مرتبطة", color = Owner.colors.muted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 10.dp))
            } else {
                wallets.forEachIndexed { i, w ->
                    InfoRow(w.name, walletStatus(w.status), walletColor(w.status))
                    // Dividers go only between wallet rows; with three wallets, indices 0 and 1
                    // get one, and index 2, the lastIndex, does not.
                    if (i != wallets.lastIndex) Divider()
                }
            }
        }
    }
}

/**
 * Unknown status strings are shown raw, so new server states still appear, untranslated, instead
 * of being hidden.
 */
private fun walletStatus(s: String) = when (s) {
    "active" -> "يعمل"
    "expired" -> "انتهى الاشتراك"
    "pending" -> "بانتظار التفعيل"
    "unbound" -> "فُك ارتباط الجهاز"
    "disabled" -> "عطّلته المنصة"
    else -> s
}

/**
 * Kept in step with walletStatus: pending and unbound warn, expired and disabled are negative, and
 * anything else is muted.
 */
@Composable
private fun walletColor(s: String): Color = when (s) {
    "active" -> Owner.colors.positive
    "pending", "unbound" -> Owner.colors.warn
    "expired", "disabled" -> Owner.colors.negative
    else -> Owner.colors.muted
}

/** مقطع أسلوب العرض: زر لكل وضع من ThemeMode. */
@Composable
internal fun ThemeChoices(themeMode: String, onSetTheme: (String) -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // One chip is drawn per entry in ThemeMode.labels. A chip is highlighted when its position
        // equals ThemeMode.index of the current mode. Tapping sends ThemeMode.at of that position
        // back through onSetTheme.
        ThemeMode.labels.forEachIndexed { i, label ->
            val on = ThemeMode.index(themeMode) == i
            val shape = RoundedCornerShape(12.dp)
            // clip comes before background and clickable, so the fill and the ripple both follow
            // the 12dp rounded shape; the border is drawn with the same shape.
            Text(
                text = label,
                color = if (on) Owner.colors.brandText else Owner.colors.ink,
                fontSize = 13.sp,
                fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                modifier = Modifier
                    .clip(shape)
                    .background(if (on) Owner.colors.brandSoft else Owner.colors.raised)
                    .border(1.dp, if (on) Owner.colors.brand else Owner.colors.line, shape)
                    .clickable { onSetTheme(ThemeMode.at(i)) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }
    }
}

/** صف إعداد موحّد داخل لوحة: أيقونة + عنوان + وصف + عنصر جانبي. */
@Composable
internal fun SettingRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit,
) {
    // clickable is applied before padding, so the whole padded row is the touch target and the
    // ripple reaches edge to edge.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBadge(icon, Tone.Brand, size = 40.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Owner.colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = Owner.colors.muted, fontSize = 12.sp)
        }
        // trailing is drawn last, after the weighted text column, so it sits at the row's end edge
        // in either layout direction.
        trailing()
    }
}


/**
 * Lists the router setup steps in order, each with optional body text and a copyable command, and
 * embeds the badge color picker after the second step.
 */
@Composable
private fun MikrotikPanel(
    setup: MikrotikSetupOut?,
    serverUrl: String,
    badgeColor: String,
    onBadgeColor: (String) -> Unit,
) {
    val context = LocalContext.current
    Panel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(Icons.Rounded.Router, Tone.Brand, size = 40.dp)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text("اعدادات المايكروتك", color = Owner.colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // The subtitle shows the host only when setup exists and its host is non-blank;
                // otherwise a generic hint is used.
                Text(
                    setup?.takeIf { it.host.isNotBlank() }?.let { "المضيف ${it.host}" }
                        ?: "خطوات تجهيز الراوتر.",
                    color = Owner.colors.muted, fontSize = 12.sp,
                )
            }
        }
        // With no setup or no steps, the panel keeps its header but shows a placeholder;
        // return@Panel ends only the panel content, not MikrotikPanel.
        if (setup == null || setup.steps.isEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text("لا توجد خطوات بعد.", color = Owner.colors.muted, fontSize = 13.sp)
            return@Panel
        }
        setup.steps.forEachIndexed { idx, step ->
            Spacer(Modifier.height(14.dp))
            // Steps are numbered from 1 for display, although idx starts at 0.
            Text("${idx + 1}. ${step.title}", color = Owner.colors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            if (step.body.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(step.body, color = Owner.colors.muted, fontSize = 13.sp)
            }
            // كود الأمر كقطعة منسّقة + زر نسخ ضمن رأس القطعة.
            if (step.code.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("الأمر", color = Owner.colors.muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    // Copies the command text as plain text to the system clipboard under the
                    // label "t4l-mikrotik" and confirms with a short toast.
                    TonalButton(
                        text = "نسخ",
                        icon = Icons.Rounded.ContentCopy,
                        height = 34.dp,
                        onClick = {
                            val cm = context.getSystemService(ClipboardManager::class.java)
                            cm?.setPrimaryClip(ClipData.newPlainText("t4l-mikrotik", step.code))
                            Toast.makeText(context, "تم النسخ", Toast.LENGTH_SHORT).show()
                        },
                    )
                }
                Spacer(Modifier.height(6.dp))
                // الأوامر تُعرض من اليسار إلى اليمين.
                CompositionLocalProvider(
                    LocalLayoutDirection provides LayoutDirection.Ltr,
                ) {
                    // The surrounding provider forces left-to-right layout so router commands read
                    // correctly inside the otherwise right-to-left screen; the monospace font
                    // keeps their spacing aligned.
                    MikrotikStepCode(step)
                }
            }
            // لون الشارة يظهر بعد الخطوة الثانية.
            if (idx == 1) {
                // idx == 1 is the second step, so the picker appears only when there are at least
                // two steps. It receives the server URL, the network's widget color ("#0277bd"
                // when unset) and the change callback.
                Spacer(Modifier.height(12.dp))
                BadgeColorPicker(serverUrl, badgeColor, onBadgeColor)
            }
        }
    }
}
