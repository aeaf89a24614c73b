/*
 * Defines three sales periods, declared in the order Today, Week, Month.
 */
package com.caldalin.networks.owner.data

enum class SalesPeriod { Today, Week, Month }
