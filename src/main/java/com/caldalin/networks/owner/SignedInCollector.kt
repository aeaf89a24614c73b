/*
 * Follows a nullable stream where null means signed out, and tells the view model when a sign-out
 * happens.
 */
package com.caldalin.networks.owner

import kotlinx.coroutines.flow.FlowCollector

class SignedInCollector(private val model: OwnerViewModel) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Only on the signed-in → signed-out transition, so the *initial*
        // signed-out emission doesn't trigger it.
        if (model.signedIn && value == null) model.onSignedOut()
        // This is set after the check, so the check compares against the previous emission.
        model.signedIn = value != null
    }
}
