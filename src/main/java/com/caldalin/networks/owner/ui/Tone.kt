/*
 * Lists five fixed tones: Brand, Positive, Negative, Warn and Neutral.
 */
package com.caldalin.networks.owner.ui

enum class Tone { Brand, Positive, Negative, Warn, Neutral }
