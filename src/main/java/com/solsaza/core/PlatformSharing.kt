/*
 * Contract for handing a file at a path to platform sharing.
 */
package com.solsaza.core

interface PlatformSharing {
    fun shareFile(path: String, mimeType: String, title: String)
}
