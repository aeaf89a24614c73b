/*
 * Shows the POS value input inside an animated-visibility scope. Both its text and its label and
 * suffix come from the shared value and mode states. Every edit passes through sanitizeAmountInput
 * before it is stored.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldalin.networks.owner.data.CategoryOut
import com.caldalin.networks.stock.sanitizeAmountInput

private class PosValueField(
    private val valueState: MutableState<String>,
    private val modeState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        with(scope) {
        InputField(
            value = valueState.value,
            onValueChange = { valueState.value = sanitizeAmountInput(it) },
            label = if (modeState.value == "price") "سعر الشراء لنقطة البيع" else "النسبة",
            modifier = Modifier.padding(top = 12.dp),
            keyboardType = KeyboardType.Decimal,
            suffix = if (modeState.value == "price") "ريال" else "%",
        )
        }
    }
}

/** The POS terms modes, in the order of the switch: the network's margin, a percent, a fixed price. */
private val posModes = listOf("network", "percent", "price")

/**
 * Per-category POS terms: the network's margin ([networkPercent]), a percent of the category's
 * own, or a fixed price the outlets pay. It opens on the category's saved terms; saving hands on
 * the typed value, the price (fixed-price mode only) and the mode.
 */
@Composable
internal fun CategoryPosPanel(
    category: CategoryOut,
    networkPercent: String,
    onCategoryPos: (picked: String, price: String?, mode: String) -> Unit,
) {
    val saved = when {
        category.pos_purchase_price != null -> "price"
        category.pos_margin_percent != null -> "percent"
        else -> "network"
    }
    val modeState = remember(category) { mutableStateOf(saved) }
    val valueState = remember(category) {
        mutableStateOf(category.pos_purchase_price ?: category.pos_margin_percent?.let(::plainAmount) ?: "")
    }
    Panel(Modifier.padding(top = 12.dp)) {
        Text("سعر نقاط البيع", color = Owner.colors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(
            when (saved) {
                "price" -> "الحالي: سعر ثابت ${money(category.pos_purchase_price.orEmpty())} ريال"
                "percent" -> "الحالي: نسبة ${plainAmount(category.pos_margin_percent.orEmpty())}%"
                else -> "الحالي: هامش الشبكة $networkPercent%"
            },
            color = Owner.colors.muted,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(12.dp))
        Segmented(
            listOf("هامش الشبكة", "نسبة", "سعر ثابت"),
            posModes.indexOf(modeState.value),
            { modeState.value = posModes[it] },
        )
        AnimatedVisibility(modeState.value != "network") { PosValueField(valueState, modeState)(this) }
        Spacer(Modifier.height(12.dp))
        PrimaryButton(
            "حفظ",
            {
                val mode = modeState.value
                onCategoryPos(valueState.value, valueState.value.takeIf { mode == "price" }, mode)
            },
            Modifier.fillMaxWidth(),
            enabled = modeState.value == "network" || amountOf(valueState.value) != null,
        )
    }
}
