package com.caldalin.networks.owner

import com.caldalin.networks.owner.data.CatalogOut
import com.caldalin.networks.owner.data.DashboardOut
import com.caldalin.networks.owner.data.LedgerEntryOut
import com.caldalin.networks.owner.data.LineReportOut
import com.caldalin.networks.owner.data.LinesPageOut
import com.caldalin.networks.owner.data.NetworkOut
import com.caldalin.networks.owner.data.PosActivityRow
import com.caldalin.networks.owner.data.PosDetail
import com.caldalin.networks.owner.data.PosOutlet
import com.caldalin.networks.owner.data.SaleOut
import com.caldalin.networks.owner.data.SalesPeriod

/**
 * State model of the owner screens.
 */
data class OwnerUi(
    val url: String = "", val phone: String = "", val password: String = "",
    val otpChallenge: String = "", val otpCode: String = "", val otpDebug: Boolean = false,
    val otpResendAt: Long = 0L,
    val otpNote: String? = null,
    val otpKind: OtpKind = OtpKind.Login, // which flow the OTP belongs to
    // self-serve registration
    val registering: Boolean = false, val name: String = "", val confirm: String = "",
    val catalog: CatalogOut? = null, val catalogLoading: Boolean = false,
    val addingNetwork: Boolean = false, val netName: String = "",
    val netLocation: String = "", val netCityId: String = "", val netMode: String = "reseller",
    val passwordStep: PasswordStep = PasswordStep.None,
    val resetStep: ResetStep = ResetStep.None,
    val passwordTicket: String = "",
    val busy: Boolean = false, val error: String? = null,
    val networks: List<NetworkOut> = emptyList(), // the repository's list, mirrored by the view model
    val selected: NetworkOut? = null,
    val tab: OwnerTab = OwnerTab.Stock,
    val dashboard: DashboardOut? = null,
    val sales: List<SaleOut> = emptyList(),
    val salesPeriod: SalesPeriod = SalesPeriod.Today,
    val loadingDash: Boolean = false, val loadingSales: Boolean = false,
    val stockMessage: String? = null, val importResult: String? = null,
    // POS
    val posLinked: List<PosOutlet> = emptyList(),
    val posSearch: List<PosOutlet> = emptyList(),
    val posCities: List<String> = emptyList(),
    val posQuery: String = "", val posCity: String = "", val posSearching: Boolean = false,
    val posDetail: PosDetail? = null,
    val posActivity: List<PosActivityRow> = emptyList(),
    val posActivityCursor: String? = null,
    val posActivityHasMore: Boolean = false,
    val posActivityLoading: Boolean = false,
    val posMargin: String = "",
    // Profile
    val meName: String = "", val mePhone: String = "",
    // Ledger
    val ledgerChannel: String = "platform",
    val ledgerEntries: List<LedgerEntryOut> = emptyList(),
    val ledgerBalance: String? = null, val ledgerTotal: String? = null,
    val ledgerCursor: String? = null, val ledgerHasMore: Boolean = false,
    val ledgerLoading: Boolean = false,
    val ledgerPos: Set<String> = emptySet(),
    val passwordNote: String? = null,
    // Lines
    val lines: LinesPageOut? = null, val linesLoading: Boolean = false,
    // Line report
    val generatingReport: Boolean = false,
    val lineReport: LineReportOut? = null,
    val lineReportId: String? = null, val reportOpenFailed: Boolean = false,
    val refreshing: Boolean = false,
    // which one-time data has been fetched
    val networksReady: Boolean = false, val meReady: Boolean = false,
    val posLoading: Boolean = false, val searchLoading: Boolean = false,
    val detailLoading: Boolean = false,
    val retryUntilMillis: Long = 0L,
    val supportWhatsapp: String = "",
)
