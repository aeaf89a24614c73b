/*
 * The root composable MainActivity shows: it collects the view model's state, picks the stage the
 * owner is at (Stage) from it and shows that stage's screen, handing each screen the callbacks it
 * needs. The network home hands the selected tab's pane in.
 */
package com.caldalin.networks.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.caldalin.networks.owner.data.NetworkOut
import com.caldalin.networks.owner.data.PosOutlet
import com.caldalin.networks.owner.ui.AddNetworkScreen
import com.caldalin.networks.owner.ui.ErrorBanner
import com.caldalin.networks.owner.ui.ForgotPhoneScreen
import com.caldalin.networks.owner.ui.LoginScreen
import com.caldalin.networks.owner.ui.NetworkHome
import com.caldalin.networks.owner.ui.NetworkSettingsPane
import com.caldalin.networks.owner.ui.NetworksScreen
import com.caldalin.networks.owner.ui.NewPasswordScreen
import com.caldalin.networks.owner.ui.OtpScreen
import com.caldalin.networks.owner.ui.Owner
import com.caldalin.networks.owner.ui.OwnerAccountScreen
import com.caldalin.networks.owner.ui.OwnerLedgerPane
import com.caldalin.networks.owner.ui.OwnerLinesPane
import com.caldalin.networks.owner.ui.OwnerPosTab
import com.caldalin.networks.owner.ui.OwnerStockPane
import com.caldalin.networks.owner.ui.Stage
import com.caldalin.networks.stock.CategoryStockTake
import kotlinx.coroutines.flow.StateFlow

/**
 * The recovery and password-change steps come first, since each runs over another stage; signed
 * out (networks not ready) the pending code decides between Login and Otp; signed in, the add
 * form, then the selected network, then the Account tab without a network.
 */
internal fun stageOf(ui: OwnerUi): Stage = when {
    // Any of the three reset values wins over everything below, including the signed-out check, so
    // a recovery started from the login screen keeps its own screens; for example, resetStep Otp
    // with networksReady false gives ResetOtp, not Login or Otp.
    ui.resetStep == ResetStep.Phone -> Stage.ForgotPhone
    ui.resetStep == ResetStep.Otp -> Stage.ResetOtp
    ui.resetStep == ResetStep.New -> Stage.ResetNew
    // The password-change steps are also checked before networksReady and selected, so they
    // replace the screen they were started from; for example, passwordStep New with a network
    // selected gives PasswordNew, not Home.
    ui.passwordStep == PasswordStep.Otp -> Stage.PasswordOtp
    ui.passwordStep == PasswordStep.New -> Stage.PasswordNew
    // While signed out, a non-empty otpChallenge means a sign-in or sign-up is waiting for its
    // code; an empty challenge shows Login.
    !ui.networksReady -> if (ui.otpChallenge.isNotEmpty()) Stage.Otp else Stage.Login
    // This check comes before the selection check, so the add form shows even while a network is
    // still selected.
    ui.addingNetwork -> Stage.AddNetwork
    // With a network selected, every tab stays inside Home, the Account tab included; for example,
    // selected set with tab Account gives Home with the settings pane, not the account screen.
    ui.selected != null -> Stage.Home
    // This check is reached only with no selection, so Account is the only tab that leaves the
    // networks list; any other tab value falls through to Networks.
    ui.tab == OwnerTab.Account -> Stage.Account
    else -> Stage.Networks
}

/**
 * OwnerApp keeps no state of its own: what it shows comes only from the collected OwnerUi, and
 * every callback is passed down unchanged or wrapped with a fixed tab.
 */
@Composable
fun OwnerApp(
    dark: Boolean,
    state: StateFlow<OwnerUi>,
    themeMode: String,
    onPhone: (String) -> Unit,
    onPassword: (String) -> Unit,
    onLogin: () -> Unit,
    onOtp: (String) -> Unit,
    onVerifyOtp: () -> Unit,
    onResend: () -> Unit,
    onUseDifferentNumber: () -> Unit,
    onStartReset: () -> Unit,
    onName: (String) -> Unit,
    onConfirm: (String) -> Unit,
    onRegistering: (Boolean) -> Unit,
    onRegister: () -> Unit,
    onSetupOpenAdd: () -> Unit,
    onSetupCloseAdd: () -> Unit,
    onSetupName: (String) -> Unit,
    onSetupLocation: (String) -> Unit,
    onSetupCity: (String) -> Unit,
    onSetupMode: (String) -> Unit,
    onSetupCreate: () -> Unit,
    onSendResetCode: () -> Unit,
    onResetVerifyCode: () -> Unit,
    onResetResend: () -> Unit,
    onResetPassword: (String, String) -> Unit,
    onExitReset: () -> Unit,
    onStartPasswordChange: () -> Unit,
    onPasswordChangeVerify: () -> Unit,
    onPasswordChangeResend: () -> Unit,
    onPasswordChangeSave: (String, String) -> Unit,
    onPasswordChangeCancel: () -> Unit,
    onTheme: (String) -> Unit,
    onOpen: (NetworkOut) -> Unit,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onRefresh: () -> Unit,
    onPullRefresh: () -> Unit,
    onTab: (OwnerTab) -> Unit,
    onDismissMessage: () -> Unit,
    onLedgerChannel: (String) -> Unit,
    onLedgerPos: (String) -> Unit,
    onLoadMoreLedger: () -> Unit,
    onAddCategory: (String, String) -> Unit,
    onDeleteCategories: (List<String>) -> Unit,
    onExtractThenDelete: (List<String>, (List<CategoryStockTake>) -> Unit) -> Unit,
    onImportCards: (String, String) -> Unit,
    onClearImportResult: () -> Unit,
    onPosMarginText: (String) -> Unit,
    onSavePosMargin: () -> Unit,
    onWidgetColor: (String) -> Unit,
    onSaveCategoryPos: (categoryId: String, mode: String, value: String) -> Unit,
    onPosSearchOpen: () -> Unit,
    onPosSearchClose: () -> Unit,
    onPosQuery: (String) -> Unit,
    onPosCity: (String) -> Unit,
    onRequestPos: (PosOutlet) -> Unit,
    onOpenPosDetail: (PosOutlet) -> Unit,
    onClosePosDetail: () -> Unit,
    onAddPosCollection: (String) -> Unit,
    onEditPosCollection: (collectionId: String, amount: String) -> Unit,
    onLoadMorePosActivity: () -> Unit,
    onAddNetworkLine: (String, String, (Boolean, String?) -> Unit) -> Unit,
    onChangeLineNumber: (String, String, (Boolean, String?) -> Unit) -> Unit,
    onDeleteNetworkLine: (String) -> Unit,
    onSaveLineTimes: (List<String>, String?) -> Unit,
    onGenerateLineReport: () -> Unit,
    onOpenLineReport: (String) -> Unit,
    onRetryLines: () -> Unit,
) {
    // Each new OwnerUi recomposes this function and runs stageOf again, so a state change alone
    // moves between screens; collection pauses while the lifecycle is below STARTED.
    val ui by state.collectAsStateWithLifecycle()
    // The page colour fills the whole window behind whichever screen is chosen.
    Box(Modifier.fillMaxSize().background(Owner.colors.page)) {
        when (stageOf(ui)) {
            // One screen serves both sign-in and sign-up: it gets the name, confirm, registering
            // and register callbacks as well as login and reset.
            Stage.Login -> LoginScreen(
                ui, onPhone, onPassword, onName, onConfirm, onRegistering, onLogin, onRegister,
                onStartReset, onDismissMessage,
            )
            // OtpScreen is reused for three flows, which differ only in the title, the verify and
            // resend callbacks, and the caption and action of the way out; here the way out is
            // choosing another number.
            Stage.Otp -> OtpScreen(
                ui, "رمز التحقق", onOtp, onVerifyOtp, onResend, "استخدام رقم آخر", onUseDifferentNumber,
                onDismissMessage,
            )
            // The phone field uses the same onPhone callback as the login screen.
            Stage.ForgotPhone -> ForgotPhoneScreen(ui, onPhone, onSendResetCode, onExitReset, onDismissMessage)
            // Entering the reset code; the way out leaves the whole reset through onExitReset.
            Stage.ResetOtp -> OtpScreen(
                ui, "نسيت كلمة السر", onOtp, onResetVerifyCode, onResetResend, "رجوع", onExitReset,
                onDismissMessage,
            )
            // NewPasswordScreen passes its two entered fields to the save callback; the password
            // change below reuses it with its own save and cancel.
            Stage.ResetNew -> NewPasswordScreen(ui, onResetPassword, onExitReset, onDismissMessage)
            // Entering the password-change code; cancel ends the change through
            // onPasswordChangeCancel.
            Stage.PasswordOtp -> OtpScreen(
                ui, "تغيير كلمة السر", onOtp, onPasswordChangeVerify, onPasswordChangeResend, "إلغاء",
                onPasswordChangeCancel, onDismissMessage,
            )
            // Saving hands both fields to onPasswordChangeSave, and leaving cancels the change.
            Stage.PasswordNew -> NewPasswordScreen(ui, onPasswordChangeSave, onPasswordChangeCancel, onDismissMessage)
            // onSetupCloseAdd is the form's close action and also its system-back action.
            Stage.AddNetwork -> AddNetworkScreen(
                ui, onSetupName, onSetupLocation, onSetupCity, onSetupMode, onSetupCreate, onSetupCloseAdd,
                onDismissMessage,
            )
            // The account screen opens from the list as the Account tab with no network open.
            Stage.Networks -> NetworksScreen(
                ui, onOpen, onSetupOpenAdd, onRefresh, { onTab(OwnerTab.Account) }, onLogout, onDismissMessage,
            )
            // The account screen receives the count of loaded networks and the current theme mode;
            // onBack leaves it.
            Stage.Account -> OwnerAccountScreen(
                ui, dark, themeMode, ui.networks.size, onBack, onStartPasswordChange, onTheme, onLogout,
                onDismissMessage,
            )
            // NetworkHome draws the shared frame, and the trailing lambda supplies the pane for
            // the current tab.
            Stage.Home -> NetworkHome(ui, onBack, onTab, onPullRefresh) {
                // Each OwnerTab value maps to its pane here.
                when (ui.tab) {
                    // Stock and Lines receive onDismissMessage themselves, so they are not
                    // wrapped; the stock pane's jump to sales only switches the tab and stays in
                    // Home.
                    OwnerTab.Stock -> OwnerStockPane(
                        ui, onAddCategory, onDeleteCategories, onExtractThenDelete, onImportCards, onClearImportResult,
                        onSaveCategoryPos, { onTab(OwnerTab.Sales) }, onDismissMessage,
                    )
                    // Sales, Pos and Account panes take no dismiss callback, so the wrapper draws
                    // the error banner above them.
                    OwnerTab.Sales -> WithErrorBanner(ui, onDismissMessage) { OwnerLedgerPane(ui, onLedgerChannel, onLedgerPos, onLoadMoreLedger) }
                    OwnerTab.Pos -> WithErrorBanner(ui, onDismissMessage) { OwnerPosTab(
                        ui, onPosMarginText, onSavePosMargin, onPosSearchOpen, onPosSearchClose, onPosQuery, onPosCity,
                        onRequestPos, onOpenPosDetail, onClosePosDetail, onAddPosCollection, onEditPosCollection,
                        onLoadMorePosActivity,
                    ) }
                    // Adding and renumbering a line report back through a (Boolean, String?)
                    // callback passed with each call.
                    OwnerTab.Lines -> OwnerLinesPane(
                        ui, onAddNetworkLine, onChangeLineNumber, onDeleteNetworkLine, onSaveLineTimes,
                        onGenerateLineReport, onOpenLineReport, onRetryLines, onDismissMessage,
                    )
                    // Inside Home the Account tab shows the network's settings pane, not the
                    // owner's account screen.
                    OwnerTab.Account -> WithErrorBanner(ui, onDismissMessage) { NetworkSettingsPane(ui, onWidgetColor) }
                }
            }
        }
    }
}

/** The tabs whose panes show no errors of their own get the error banner above the pane. */
@Composable
private fun WithErrorBanner(ui: OwnerUi, onDismiss: () -> Unit, pane: @Composable () -> Unit) {
    // The column stacks the banner on top, so the pane gets only the height left below it.
    Column(Modifier.fillMaxSize()) {
        // The banner gets the error and the rate-limit deadline and is inset 20dp from the sides.
        Box(Modifier.padding(horizontal = 20.dp)) { ErrorBanner(ui.error, ui.retryUntilMillis, onDismiss) }
        // The pane is drawn after the banner.
        pane()
    }
}
