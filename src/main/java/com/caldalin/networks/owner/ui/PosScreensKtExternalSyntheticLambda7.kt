/*
 * Adapts a recomposition restart to a (Composer, Int) call. Each instance keeps every argument of
 * one screen call and replays them unchanged on each invocation.
 */
package com.caldalin.networks.owner.ui

import androidx.compose.runtime.Composer
import com.caldalin.networks.owner.OwnerUi

/* Restart lambda for a screen in PosScreens.kt: recomposes it with the captured arguments. */
class PosScreensKtExternalSyntheticLambda7(
    val ui: OwnerUi,
    val content: Function2<*, *, *>,
    val action: Function0<*>,
    val secondAction: Function0<*>,
    val callback: Function1<*, *>,
    val secondCallback: Function1<*, *>,
    val thirdCallback: Function1<*, *>,
    val fourthCallback: Function1<*, *>,
    val thirdAction: Function0<*>,
    val fifthCallback: Function1<*, *>,
    val secondContent: Function2<*, *, *>,
    val fourthAction: Function0<*>,
    val changed: Int,
    val default: Int,
) : (Composer, Int) -> Any? {

    /**
     * Forwards the stored values in constructor order, then the caller's composer and force value,
     * so any added or reordered field must match posScreensLambda's parameter order.
     */
    override fun invoke(composer: Composer, force: Int): Any? =
        posScreensLambda(
            ui, content, action, secondAction, callback, secondCallback, thirdCallback, fourthCallback,
            thirdAction, fifthCallback, secondContent, fourthAction, changed, default, composer, force
        )
}
