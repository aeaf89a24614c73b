/*
 * Holds one exported PDF as its file name paired with its Uri.
 */
package com.caldalin.networks.stock

import android.net.Uri

data class StockPdfExport(val fileName: String, val uri: Uri)
