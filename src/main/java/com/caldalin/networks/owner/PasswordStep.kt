package com.caldalin.networks.owner

/** The step within the "change password" dialog. */
enum class PasswordStep { None, Otp, New }
