/*
 * Captures the full argument set of one ownerHomeContentRestart call so the call can be made again
 * later with only a fresh Composer and an Int flags value. The owner state, callbacks, composable
 * slots and four Ints are fixed when the object is built. Because every field is a private val,
 * each invoke repeats the same inputs. Showing different data or wiring different callbacks
 * requires a new instance.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.caldalin.networks.owner.OwnerUi

/**
 * Implements Function2<Composer, Int, Unit>, the block type the Compose runtime accepts for
 * restarting a scope. The four changed Ints pass through untouched, and this class never inspects
 * them.
 */
internal class OwnerHomeContentRestartLambda(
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
    // Takes composer and flags from the caller on every call and only forwards them.
    override operator fun invoke(
      composer: Composer,
      flags: Int,
    ) {
        // Sends 40 positional arguments: 34 captured values, the four Ints, then composer and
        // flags last. Same-typed neighbours such as networkHeader, networkFooter and networkEmpty,
        // or onFromDate and onToDate, would compile if swapped but would render or update the
        // wrong part. Keep this order identical to the parameter list of ownerHomeContentRestart.
        ownerHomeContentRestart(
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
