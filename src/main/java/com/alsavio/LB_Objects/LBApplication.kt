package com.alsavio.LB_Objects

import android.app.Application
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

/**
 * The application object: process-wide state of the app, and what starts with it.
 */
class LBApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // pdfbox-android reads its fonts and glyph lists from the app's assets
        PDFBoxResourceLoader.init(applicationContext)
    }
}
