/*
 * Declares an empty internal class with no members or behavior.
 */
package com.caldalin.networks.owner

internal class OwnerViewModelKtExternalSyntheticBackportWithForwarding0
