/*
 * Wraps the inputs of a list section as a function of a LazyListScope. The constructor stores
 * them, and each invoke passes them unchanged and in the same order to ownerStockLambda25, with
 * the scope last.
 */
package com.caldalin.networks.owner.ui

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import com.caldalin.networks.owner.data.CategoryOut

/**
 * The three MutableState fields hold references to the caller's own state objects, not copies of
 * their values, so ownerStockLambda25 sees whatever those holders contain at call time.
 */
class OwnerStockLambda25(private val enabled: Boolean,private val query: String,private val options: List<*>,private val title: String,private val index: Int,private val nameState: androidx.compose.runtime.MutableState<String>,private val onDismiss: (() -> Unit),private val launcher: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>,private val categoryState: androidx.compose.runtime.MutableState<String?>,private val onCategoryChange: (String?) -> Unit,private val category: CategoryOut,private val categoryName: String,private val content: @Composable BoxScope.() -> Unit,private val context: Context,private val hint: String,private val errorState: androidx.compose.runtime.MutableState<String?>,) : Function1<LazyListScope, Unit> {
  override operator fun invoke(p1: LazyListScope) = ownerStockLambda25(enabled, query, options, title,index, nameState,onDismiss, launcher, categoryState, onCategoryChange,category, categoryName, content,context, hint, errorState, p1)
}
