/*
 * Names the five tabs available on the owner side.
 */
package com.caldalin.networks.owner

enum class OwnerTab { Stock, Sales, Pos, Lines, Account }
