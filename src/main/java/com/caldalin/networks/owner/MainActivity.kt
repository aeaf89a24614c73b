package com.caldalin.networks.owner

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.caldalin.networks.core.ui.ThemeMode
import com.caldalin.networks.owner.ui.OwnerTheme

/**
 * The only activity shown; it builds the whole owner interface in Compose and keeps no state of
 * its own, so every screen value and user action passes through the single view model and the root
 * composable.
 */
class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate scopes the view model to this activity, so the same instance, and
     * the login, setup and network data it holds, outlives configuration changes such as rotation
     * while the activity is recreated around it.
     */
    private val viewModel: OwnerViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before the content is set, so the window is already laid out to draw behind the
        // system bars when the first composition happens.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Everything below runs inside composition, so the theme values are re-read and the tree
        // recomposed whenever they change.
        setContent {
            // collectAsStateWithLifecycle with no initial value reads the flow's current value at
            // once and stops collecting while the activity is below STARTED, so a theme change
            // made in the background is picked up on return.
            val themeMode by viewModel.themeMode.collectAsStateWithLifecycle()
            // Combines the chosen mode with the system setting into one boolean; because
            // isSystemInDarkTheme is read here, a system theme switch also feeds into this value
            // on the next composition.
            val dark = ThemeMode.isDark(themeMode, isSystemInDarkTheme())
            // The same dark flag goes to the theme and to OwnerApp, so colours and any
            // dark-dependent layout in the app cannot disagree.
            OwnerTheme(dark) {
                // State is passed through unchanged rather than collected here, and each callback
                // is a bound reference to the one view model, so a tap anywhere in the tree calls
                // the matching view model method directly; adding a screen action means adding
                // both a parameter here and a method there.
                OwnerApp(
                    dark = dark,
                    state = viewModel.state,
                    themeMode = themeMode,
                    onPhone = viewModel::setPhone,
                    onPassword = viewModel::setPassword,
                    onLogin = viewModel::login,
                    onOtp = viewModel::setOtp,
                    onVerifyOtp = viewModel::verifyOtp,
                    onResend = viewModel::resendOtp,
                    onUseDifferentNumber = viewModel::clearOtp,
                    onStartReset = viewModel::startReset,
                    onName = viewModel::setName,
                    onConfirm = viewModel::setConfirm,
                    onRegistering = viewModel::setRegistering,
                    onRegister = viewModel::register,
                    onSetupOpenAdd = viewModel::openAddNetwork,
                    onSetupCloseAdd = viewModel::closeAddNetwork,
                    onSetupName = viewModel::setNetName,
                    onSetupLocation = viewModel::setNetLocation,
                    onSetupCity = viewModel::setNetCity,
                    onSetupMode = viewModel::setNetMode,
                    onSetupCreate = viewModel::createNetwork,
                    onSendResetCode = viewModel::sendResetCode,
                    onResetVerifyCode = viewModel::verifyResetCode,
                    onResetResend = viewModel::resendResetCode,
                    onResetPassword = viewModel::resetPassword,
                    onExitReset = viewModel::cancelReset,
                    onStartPasswordChange = viewModel::startPasswordChange,
                    onPasswordChangeVerify = viewModel::verifyPasswordOtp,
                    onPasswordChangeResend = viewModel::resendPasswordOtp,
                    onPasswordChangeSave = viewModel::savePassword,
                    onPasswordChangeCancel = viewModel::cancelPasswordChange,
                    onTheme = viewModel::setTheme,
                    onOpen = viewModel::open,
                    onBack = viewModel::back,
                    onLogout = viewModel::logout,
                    onRefresh = viewModel::refresh,
                    onPullRefresh = viewModel::pullRefresh,
                    onTab = viewModel::selectTab,
                    onDismissMessage = viewModel::dismissError,
                    onLedgerChannel = viewModel::setLedgerChannel,
                    onLedgerPos = viewModel::toggleLedgerPos,
                    onLoadMoreLedger = viewModel::loadMoreLedger,
                    onAddCategory = viewModel::addCategory,
                    onDeleteCategories = viewModel::deleteCategories,
                    onExtractThenDelete = viewModel::extractThenDelete,
                    onImportCards = viewModel::importCards,
                    onClearImportResult = viewModel::clearImportResult,
                    onPosMarginText = viewModel::setPosMarginText,
                    onSavePosMargin = viewModel::savePosMargin,
                    onWidgetColor = viewModel::setWidgetColor,
                    onSaveCategoryPos = viewModel::saveCategoryPos,
                    onPosSearchOpen = viewModel::openPosSearch,
                    onPosSearchClose = viewModel::closePosSearch,
                    onPosQuery = viewModel::setPosQuery,
                    onPosCity = viewModel::setPosCity,
                    onRequestPos = viewModel::requestPos,
                    onOpenPosDetail = viewModel::openPosDetail,
                    onClosePosDetail = viewModel::closePosDetail,
                    onAddPosCollection = viewModel::addCollection,
                    onEditPosCollection = viewModel::editCollection,
                    onLoadMorePosActivity = viewModel::loadMorePosActivity,
                    onAddNetworkLine = viewModel::addNetworkLine,
                    onChangeLineNumber = viewModel::changeLineNumber,
                    onDeleteNetworkLine = viewModel::deleteNetworkLine,
                    onSaveLineTimes = viewModel::saveLineTimes,
                    onGenerateLineReport = viewModel::generateLineReport,
                    onOpenLineReport = viewModel::openLineReport,
                    onRetryLines = viewModel::retryLines
                )
            }
        }
    }
}
