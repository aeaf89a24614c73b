/*
 * A plain Exception subclass whose message is always session_expired.
 */
package com.caldalin.networks.core.net

class SessionExpired : Exception("session_expired")
