/*
 * The application object: it creates the one OwnerRepository that the view model reads, and
 * prepares pdfbox-android's font and glyph resources once, before any PDF is read.
 */
package com.caldalin.networks.owner

import android.app.Application
import com.caldalin.networks.owner.data.OwnerRepository
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

class OwnerApp : Application() {
    /** Created on first use, once the application context exists. */
    val repository by lazy { OwnerRepository(this) }

    override fun onCreate() {
        super.onCreate()
        PDFBoxResourceLoader.init(applicationContext)
    }
}
