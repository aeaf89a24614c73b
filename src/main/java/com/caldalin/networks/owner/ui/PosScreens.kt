/*
 * Renders the owner's point-of-sale section: linked outlets, a search for requesting new outlets,
 * an outlet's detail with a collection form, and a paged activity log whose collections can be
 * edited. OwnerPosPane picks one pane from the OwnerUi state in a fixed priority and sends the
 * matching title and back action to its host through onChrome. A local showActivity flag switches
 * an open outlet between its details and its log, and it resets whenever the outlet id changes.
 * The log groups entries under day headers and calls onLoadMore when its last row becomes visible
 * while more pages exist.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ConfirmationNumber
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Savings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldalin.networks.owner.OwnerUi
import com.caldalin.networks.owner.data.OwnerTime
import com.caldalin.networks.owner.data.PosActivityRow
import com.caldalin.networks.owner.data.PosDetail
import com.caldalin.networks.owner.data.PosOutlet
import com.caldalin.networks.stock.sanitizeAmountInput

import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.runtime.snapshotFlow

/**
 * Shared by the search, detail and activity lists; LinkedPane uses a 96dp bottom instead, which
 * leaves room under its floating button.
 */
private val ListPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 32.dp)

@Composable
fun OwnerPosPane(ui: OwnerUi,
  onChrome: (String?, (() -> Unit)?) -> Unit,
  onOpenSearch: () -> Unit, onCloseSearch: () -> Unit,
  onQuery: (String) -> Unit, onCity: (String?) -> Unit,
  onRequest: (PosOutlet) -> Unit,
  onOpen: (PosOutlet) -> Unit, onCloseDetail: () -> Unit,
  onAddCollection: (String) -> Unit, onEditCollection: (String, String) -> Unit,
  onLoadMore: () -> Unit) {
  val detail = ui.posDetail
  // Keyed on the outlet id, so opening another outlet or closing the detail always starts on the
  // info view rather than the log.
  val showActivity = remember(detail?.id) { mutableStateOf(false) }
  // Each run pushes one title and back-action pair, and the branch order matches the pane choice
  // below so the title fits the pane shown: search wins over detail, and the log wins over plain
  // detail. Inside the log, back only clears showActivity, which returns to the info view without
  // closing the outlet.
  LaunchedEffect(ui.posSearching, detail?.id, showActivity.value) {
    when {
      ui.posSearching -> onChrome("إضافة نقطة بيع", onCloseSearch)
      detail != null && showActivity.value ->
        onChrome("سجل الحركات") { showActivity.value = false }
      detail != null -> onChrome(detail.name, onCloseDetail)
      else -> onChrome(null, null)
    }
  }
  when {
    ui.posSearching -> PosSearchPane(ui, onQuery, onCity, onRequest)
    // The spinner appears only while no detail is held yet; once a detail exists, it stays on
    // screen.
    ui.detailLoading && detail == null -> LoadingBox()
    detail != null && showActivity.value -> PosActivityPane(
      ui.posActivity, ui.posActivityHasMore, ui.posActivityLoading,
      onEditCollection, onLoadMore)
    detail != null -> PosDetailPane(detail, onAddCollection) { showActivity.value = true }
    // A refresh with outlets already linked keeps the list visible; the spinner covers only the
    // first, empty load.
    ui.posLoading && ui.posLinked.isEmpty() -> LoadingBox()
    else -> LinkedPane(ui.posLinked, onOpen, onOpenSearch)
  }
}

@Composable
private fun LinkedPane(list: List<PosOutlet>, onOpen: (PosOutlet) -> Unit,
  onOpenSearch: () -> Unit) {
  Box(Modifier.fillMaxSize()) {
    LazyColumn(
      Modifier.fillMaxSize(),
      contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 96.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
      // An empty list shows only the empty state, and the floating button below is hidden, so the
      // search is opened from the empty state.
      if (list.isEmpty()) {
        item { LinkedEmptyState(onOpenSearch) }
      } else {
        item { LinkedHeader(list) }
        // Outlet ids serve as lazy-list keys and must be unique in the list.
        items(list, key = { it.id }) { outlet -> PosOutletRow(outlet, onOpen) }
      }
    }
    if (list.isNotEmpty()) {
      ExtendedFloatingActionButton(
        onClick = onOpenSearch,
        icon = { LinkedFabIcon() },
        text = { LinkedFabText() },
        shape = RoundedCornerShape(18.dp),
        containerColor = Owner.colors.brand,
        contentColor = Color.White,
        modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)
      )
    }
  }
}

@Composable
private fun PosSearchPane(ui: OwnerUi, onQuery: (String) -> Unit,
  onCity: (String?) -> Unit, onRequest: (PosOutlet) -> Unit) {
  LazyColumn(
    Modifier.fillMaxSize(), contentPadding = ListPadding,
    verticalArrangement = Arrangement.spacedBy(10.dp)
  ) {
    item { PosSearchField(ui, onQuery) }
    // The city chips row is left out entirely when no cities are known.
    if (ui.posCities.isNotEmpty()) item { PosCityChips(ui, onCity) }
    when {
      // The spinner shows only while loading with no results, so earlier results stay visible
      // during a new search; when not loading and empty, the empty message shows.
      ui.searchLoading && ui.posSearch.isEmpty() -> item { PosSearchLoading() }
      ui.posSearch.isEmpty() -> item { PosSearchEmpty() }
      else -> items(ui.posSearch, key = { it.id }) { outlet ->
        PosOutletRow(outlet, onRequest)
      }
    }
  }
}

// يجمع الحركات تحت عناوين أيامها بترتيب ظهورها.
private fun activityRows(entries: List<PosActivityRow>): List<ActivityRow> =
  entries.groupBy { OwnerTime.dayLabel(it.created_at) }
    .flatMap { (day, rows) ->
      buildList {
        // groupBy keeps the order in which days first appear and merges same-day entries that are
        // not adjacent, so days A, A, B, A give: header A, the three A entries, header B, the B
        // entry.
        add(ActivityRow.Day(day))
        rows.forEach { add(ActivityRow.Move(it)) }
      }
    }

@Composable
private fun PosDetailPane(detail: PosDetail,
  onAddCollection: (String) -> Unit, onShowActivity: () -> Unit) {
  val ctx = LocalContext.current
  // مبلغ التحصيل المُدخل، يبدأ فارغاً مع كل نقطة بيع.
  val amount = remember(detail.id) { mutableStateOf("") }
  LazyColumn(
    Modifier.fillMaxSize(), contentPadding = ListPadding,
    verticalArrangement = Arrangement.spacedBy(10.dp)
  ) {
    item { PosDetailHeader(detail, onShowActivity) }
    item { PosDetailInfo(detail, ctx) }
    // The amount is held here and reset per outlet id; the form receives only the current text and
    // a setter.
    item { AddCollectionForm(amount.value, { amount.value = it }, onAddCollection) }
  }
}

/** سجل حركات نقطة البيع مجمّعاً بالأيام، يطلب الصفحة التالية عند بلوغ نهاية القائمة. */
@Composable
private fun PosActivityPane(list: List<PosActivityRow>, hasMore: Boolean,
  loading: Boolean, onEditCollection: (String, String) -> Unit, onLoadMore: () -> Unit) {
  // الحركة التي يُعدَّل مبلغها حالياً، أو null.
  val editing = remember { mutableStateOf<PosActivityRow?>(null) }
  // Kept across recompositions so the end-of-list probe and the follow-up check read the same
  // layout.
  val listState = rememberLazyListState()
  // نسخ حية تُقرأ داخل المراقبة دون إعادة تشغيلها.
  val moreState = rememberUpdatedState(hasMore)
  val loadMoreState = rememberUpdatedState(onLoadMore)
  // صحيح حين يكون آخر عنصر في القائمة ظاهراً.
  val endProbe = snapshotFlow {
    val info = listState.layoutInfo
    val last = info.visibleItemsInfo.lastOrNull()?.index ?: 0
    info.totalItemsCount > 0 && last >= info.totalItemsCount - 1
  }.distinctUntilChanged()
  LaunchedEffect(listState) {
    // Reading hasMore and onLoadMore through updated state uses their latest values without
    // restarting the collection.
    endProbe.collect { atEnd -> if (atEnd && moreState.value) loadMoreState.value.invoke() }
  }
  // Covers what the probe cannot: if a short page is appended and all rows still fit on screen,
  // the probe stays true and emits nothing, so this check asks for the next page again.
  LaunchedEffect(list.size, hasMore) {
    // إن بقيت النهاية ظاهرة بعد تغيّر القائمة، تُطلب الصفحة التالية مباشرة.
    val info = listState.layoutInfo
    val last = info.visibleItemsInfo.lastOrNull()?.index ?: 0
    if (hasMore && info.totalItemsCount > 0 && last >= info.totalItemsCount - 1)
      onLoadMore()
  }
  // Day grouping is redone only when a new list instance arrives.
  val rows = remember(list) { activityRows(list) }
  // A first load shows the inline spinner from the list branch; later pages use the floating
  // indicator so existing rows stay readable.
  val showLoadingMore = loading && list.isNotEmpty()
  Box(Modifier.fillMaxSize()) {
    LazyColumn(
      Modifier.fillMaxSize(), state = listState, contentPadding = ListPadding,
      verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
      when {
        loading && list.isEmpty() -> item(key = "loading") { ActivityLoading() }
        list.isEmpty() -> item(key = "empty") { ActivityEmpty() }
        else -> items(rows, key = { it.key }) { row ->
          ActivityListItem(row, onEdit = { editing.value = it })
        }
      }
    }
    // مؤشّر طافٍ أسفل القائمة أثناء تحميل صفحة إضافية.
    if (showLoadingMore) {
      Box(
        Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp)
          .size(44.dp).clip(CircleShape).background(Owner.colors.surface)
          .border(1.dp, Owner.colors.line, CircleShape),
        contentAlignment = Alignment.Center
      ) {
        CircularProgressIndicator(
          Modifier.size(22.dp), color = Owner.colors.brand, strokeWidth = 2.5.dp)
      }
    }
  }
  // The dialog exists while a row is being edited; saving forwards the row id and the entered
  // text, then closes it.
  editing.value?.let { row ->
    EditCollectionDialog(row, onDismiss = { editing.value = null },
      onSave = { value -> onEditCollection(row.id, value); editing.value = null })
  }
}

@Composable
internal fun ContactRow(icon: ImageVector, label: String, value: String) {
  Row(Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
    Icon(icon, null, Modifier.size(20.dp), tint = Owner.colors.faint)
    Spacer(Modifier.width(12.dp))
    Column {
      Text(label, color = Owner.colors.muted, fontSize = 12.sp)
      // A blank value shows a dash instead of an empty line.
      Text(value.ifBlank { "—" }, color = Owner.colors.ink,
          fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
  }
}

/** حركة واحدة في سجل الحركات: تحصيل أو مبيعة، مع تاريخها وحالة التعديل المعلق. */
@Composable
internal fun ActivityMoveRow(row: PosActivityRow, onEdit: (() -> Unit)?) {
  // Any kind other than "collection" is shown as a sale.
  val isCollection = row.kind == "collection"
  // A collection counts as pending when its status is pending or it carries a proposed pending
  // amount; this picks the warning tone.
  val pending = isCollection && (row.status == "pending" || row.pending_amount != null)
  // Collections show their amount and sales their pos_cost; a missing value is passed to money as
  // an empty string below.
  val shown = if (isCollection) row.amount else row.pos_cost
  val title = if (isCollection) "تحصيل" else "مبيعة"
  val detail = if (isCollection) {
    // listOfNotNull drops the status part when there is none, so only the date remains and no
    // stray separator appears.
    listOfNotNull(
      when {
        // Pending status takes precedence: status "pending" with a pending_amount of 50 shows only
        // the awaiting-approval text.
        row.status == "pending" -> "بانتظار الموافقة"
        row.pending_amount != null -> "تعديل إلى ${money(row.pending_amount)}"
        else -> null
      },
      OwnerTime.formatIso(row.created_at)
    ).joinToString(" · ")
  } else {
    "فئة ${plainAmount(row.category_name ?: "")} · ${OwnerTime.formatIso(row.created_at)}"
  }
  // The whole panel takes the tap; onEdit null also hides the pencil icon.
  Panel(pad = PaddingValues(14.dp), onClick = onEdit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      IconBadge(
        if (isCollection) Icons.Rounded.Savings else Icons.Rounded.ConfirmationNumber,
        when {
          // The pending check comes first, so a collection awaiting approval gets the warning tone
          // and not the positive one.
          pending -> Tone.Warn
          isCollection -> Tone.Positive
          else -> Tone.Brand
        },
        42.dp, CircleShape
      )
      Spacer(Modifier.width(12.dp))
      Column(Modifier.weight(1f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text(title, color = Owner.colors.ink, fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold)
          // التعديل بلمسة الحركة عينها؛ الأيقونة تظهر فقط حين يكون التعديل متاحاً.
          if (onEdit != null) {
            Spacer(Modifier.width(6.dp))
            Icon(Icons.Rounded.Edit, "تعديل", Modifier.size(16.dp),
              tint = Owner.colors.brandText)
          }
        }
        Text(detail, color = Owner.colors.muted, fontSize = 12.sp,
          maxLines = 1, overflow = TextOverflow.Ellipsis)
      }
      Spacer(Modifier.width(12.dp))
      Text(money(shown ?: ""), color = Owner.colors.ink, fontSize = 15.sp,
        fontWeight = FontWeight.Bold, maxLines = 1,
        style = amountStyle)
    }
  }
}

/** حوار تعديل مبلغ تحصيل؛ الحفظ متاح لمبلغ موجب فقط. */
@Composable
private fun EditCollectionDialog(row: PosActivityRow, onDismiss: () -> Unit,
  onSave: (String) -> Unit) {
  // قيمة التعديل تُبذر بالمبلغ المعلق إن وُجد، وإلا بالمبلغ الحالي.
  val amount = remember(row.id) { mutableStateOf(plainAmount(row.pending_amount ?: row.amount ?: "")) }
  // The text is parsed on every recomposition; the remembered text resets when a different row id
  // opens the dialog.
  val value = amountOf(amount.value)
  // An unparsable text, or a value such as 0 or 0.00, keeps Save disabled.
  val valid = value != null && value.signum() == 1
  AlertDialog(
    onDismissRequest = onDismiss,
    icon = { Icon(Icons.Rounded.Edit, null, tint = Owner.colors.brand) },
    title = { Text("تعديل التحصيل") },
    text = {
      Column {
        Text("سيُرسل التعديل إلى نقطة البيع للموافقة عليه.",
          color = Owner.colors.muted, fontSize = 14.sp)
        Spacer(Modifier.height(14.dp))
        // Each keystroke passes through sanitizeAmountInput before it is stored, so the field
        // holds only the sanitized text.
        InputField(amount.value,
          { amount.value = sanitizeAmountInput(it) }, "المبلغ",
          keyboardType = KeyboardType.Decimal, unit = "ريال")
      }
    },
    confirmButton = {
      TextButton(onClick = { onSave(amount.value) }, enabled = valid) { Text("حفظ") }
    },
    dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
    shape = RoundedCornerShape(24.dp),
    containerColor = Owner.colors.surface,
    titleContentColor = Owner.colors.ink
  )
}
