/*
 * Stores a screen's loading flag, counts, dashboard data, refresh callback and state holders. On
 * invoke it passes them to ownerStockLambda8 in the same order, with the given LazyListScope last.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.caldalin.networks.owner.OwnerUi
import com.caldalin.networks.owner.data.DashboardOut

/**
 * Plain values such as total, pending and done are fixed when the object is built, while the
 * MutableState fields carry the caller's live holders.
 */
class OwnerStockLambda8(private val isLoading: Boolean,private val ownerUi: OwnerUi,private val items: List<*>,private val showDialog: Boolean,private val total: Int,private val pending: Int,private val done: Int,private val dashboard: DashboardOut,private val onRefresh: (() -> Unit),private val selectedTab: androidx.compose.runtime.MutableState<Int>,private val query: androidx.compose.runtime.MutableState<String>,private val filter: androidx.compose.runtime.MutableState<String>,private val sortOrder: androidx.compose.runtime.MutableState<String>,) : Function1<LazyListScope, Unit> {
  override operator fun invoke(p1: LazyListScope) = ownerStockLambda8(isLoading, ownerUi, items,showDialog, total, pending, done,dashboard, onRefresh, selectedTab, query, filter, sortOrder, p1)
}
