package com.caldalin.networks.owner.ui

/** How the last save of a report image to the gallery ended; LineReportViewer shows it as a banner. */
sealed interface SaveNote {
    data object Saved : SaveNote
    data class Failed(val message: String) : SaveNote
}
