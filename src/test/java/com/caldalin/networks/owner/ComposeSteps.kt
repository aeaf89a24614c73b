package com.caldalin.networks.owner

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement

/** The steps the UI tests share: type into a tagged field, tap a text, wait for a tag or a text. */
fun ComposeTestRule.type(tag: String, text: String) = onNodeWithTag(tag).performTextReplacement(text)

fun ComposeTestRule.tap(text: String) = onNodeWithText(text).performScrollTo().performClick()

fun ComposeTestRule.waitForTag(tag: String) =
    waitUntil(10_000) { onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
