package com.caldalin.networks.owner

// نوع رمز التحقّق: دخول أو تسجيل.
enum class OtpKind { Login, Register }
