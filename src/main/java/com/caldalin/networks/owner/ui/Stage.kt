/*
 * Enumerates the distinct stages the owner UI can be in.
 */
package com.caldalin.networks.owner.ui

internal enum class Stage {
    Login, Otp, ForgotPhone, ResetOtp, ResetNew,
    PasswordOtp, PasswordNew,
    AddNetwork, Networks, Account, Home,
}
