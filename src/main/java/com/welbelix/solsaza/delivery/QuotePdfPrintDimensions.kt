/*
 * Page width and height, and the smallest usable content height, for quote PDFs.
 */
package com.welbelix.solsaza.delivery

object QuotePdfPrintDimensions {
    const val CONTENT_WIDTH_PX = 1200
    const val CONTENT_HEIGHT_PX = 1600
    const val MIN_CONTENT_HEIGHT_PX = 50
}
