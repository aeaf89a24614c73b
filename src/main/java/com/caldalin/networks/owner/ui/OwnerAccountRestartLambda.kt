/*
 * Stores the inputs of one ownerAccountRestart call, twelve values and two Ints, and replays them
 * with the caller's Composer and flags each time it is invoked.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.runtime.Composer
import com.caldalin.networks.owner.OwnerUi

internal class OwnerAccountRestartLambda(
    private val ui: OwnerUi,
    private val loading: Boolean,
    private val searchQuery: String,
    private val onQueryChange: (String) -> Unit,
    private val onFilterChange: (String) -> Unit,
    private val onSubmit: () -> Unit,
    private val onBack: () -> Unit,
    private val onApprove: (String) -> Unit,
    private val onReject: (String) -> Unit,
    private val onDelete: (String) -> Unit,
    private val onRefresh: () -> Unit,
    private val onOpenDetails: (String) -> Unit,
    private val changed: Int,
    private val changed1: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * composer and flags are taken per call and not kept.
     */
    override operator fun invoke(
      composer: Composer,
      flags: Int,
    ) {
        // Passes sixteen positional arguments. onApprove, onReject, onDelete and onOpenDetails all
        // take a String, so their order must match the callee exactly.
        ownerAccountRestart(
          ui,
          loading,
          searchQuery,
          onQueryChange,
          onFilterChange,
          onSubmit,
          onBack,
          onApprove,
          onReject,
          onDelete,
          onRefresh,
          onOpenDetails,
          changed,
          changed1,
          composer,
          flags,
        )
    }
}
