package com.caldalin.networks.owner

/** The step within the "forgot password" dialog. */
enum class ResetStep { None, Phone, Otp, New }
