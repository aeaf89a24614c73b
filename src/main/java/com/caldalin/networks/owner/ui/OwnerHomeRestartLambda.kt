/*
 * Bundles one ownerHomeRestart call into an object that can be called again later. The constructor
 * captures the owner state, every callback, the composable slots and four Int values. invoke
 * supplies only a Composer and an Int flags value, then forwards everything in a fixed order.
 * Every field is a private val, so each call re-runs with exactly the values captured at
 * construction, and new inputs need a new instance.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.caldalin.networks.owner.OwnerUi

/**
 * Implements Function2<Composer, Int, Unit>, the block type the Compose runtime takes to restart a
 * scope, so an instance fits wherever that function type is expected. The four changed Ints are
 * stored and forwarded as they are, and nothing here reads them.
 */
internal class OwnerHomeRestartLambda(
    private val ui: OwnerUi,
    private val onRefresh: () -> Unit,
    private val onLogout: () -> Unit,
    private val onMonitorCode: (MonitorCode) -> Unit,
    private val onOpenMonitor: () -> Unit,
    private val onMonitorToggle: (Boolean) -> Unit,
    private val onNetworkClick: (NetworkUi) -> Unit,
    private val onAddNetwork: () -> Unit,
    private val networkHeader: @Composable () -> Unit,
    private val onNetworkEdit: (NetworkUi) -> Unit,
    private val networkFooter: @Composable () -> Unit,
    private val networkEmpty: @Composable () -> Unit,
    private val onOpenFuel: () -> Unit,
    private val onFuelRequest: (FuelRequestDto) -> Unit,
    private val onOpenReports: () -> Unit,
    private val onReportSelect: (String) -> Unit,
    private val reportsContent: @Composable ColumnScope.() -> Unit,
    private val onOpenStaff: () -> Unit,
    private val onOpenLeave: () -> Unit,
    private val onMessage: (UiText?) -> Unit,
    private val onSearch: (String) -> Unit,
    private val onFromDate: (String?) -> Unit,
    private val onToDate: (String?) -> Unit,
    private val onExport: () -> Unit,
    private val onShowArchived: (Boolean) -> Unit,
    private val summaryContent: @Composable () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val settingsContent: @Composable ColumnScope.() -> Unit,
    private val aboutContent: @Composable ColumnScope.() -> Unit,
    private val onSectionsChange:
        (List<DashboardSection>) -> Unit,
    private val dashboardContent: @Composable () -> Unit,
    private val onSupport: () -> Unit,
    private val onCopy: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
    private val changed3: Int,
) : Function2<Composer,
                Int,
                Unit> {
    // The caller supplies composer and flags on each call, and neither is kept after the call.
    override operator fun invoke(
      composer: Composer,
      flags: Int,
    ) {
        // Passes 40 arguments by position: 34 captured values, then the four Ints, then composer
        // and flags. Several callbacks share a type, such as onOpenMonitor and onAddNetwork.
        // Swapping them would still compile but would wire the wrong action, so this order must
        // stay matched to the parameter list of ownerHomeRestart.
        ownerHomeRestart(
          ui,
          onRefresh,
          onLogout,
          onMonitorCode,
          onOpenMonitor,
          onMonitorToggle,
          onNetworkClick,
          onAddNetwork,
          networkHeader,
          onNetworkEdit,
          networkFooter,
          networkEmpty,
          onOpenFuel,
          onFuelRequest,
          onOpenReports,
          onReportSelect,
          reportsContent,
          onOpenStaff,
          onOpenLeave,
          onMessage,
          onSearch,
          onFromDate,
          onToDate,
          onExport,
          onShowArchived,
          summaryContent,
          onOpenSettings,
          settingsContent,
          aboutContent,
          onSectionsChange,
          dashboardContent,
          onSupport,
          onCopy,
          onDismiss,
          changed,
          changed1,
          changed2,
          changed3,
          composer,
          flags,
        )
    }
}
