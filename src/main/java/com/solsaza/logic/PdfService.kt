/*
 * Writes export text into an `exports` folder under the app cache directory and turns a free-form
 * address into latitude and longitude with the platform Geocoder. The constructor casts the
 * context once, so both methods need a real Android Context. Android 13 and later uses the
 * callback API, and older versions use the deprecated blocking call; both paths reduce to the
 * first match or null.
 */
package com.solsaza.logic

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class PdfService(context: Any) {
    /** Like [com.solsaza.logic.calendar.CalendarProvider]: anything other than an Android Context throws here. */
    private val context: Context = context as Context
    
    fun writeTextFile(content: String, fileName: String): String {
        val directory = File(context.cacheDir, "exports")
        directory.mkdirs()
        // Replace path separators and other characters not allowed in file names
        val safeName = fileName.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), "_").trim().ifBlank {
            "export.html"
        }
        // For example, "a/b:c.html" is saved as "a_b_c.html". A name that is blank after cleanup
        // falls back to export.html, and writeText overwrites any existing file with the same
        // name.
        val file = File(directory, safeName)
        file.writeText(content)
        return file.absolutePath
    }

    private fun geocodeLegacy(geocoder: Geocoder, address: String): List<Address>? {
        @Suppress("DEPRECATION")
        return geocoder.getFromLocationName(address, 1)
    }

    suspend fun geocodeAddress(address: String): Pair<Double, Double>? {
        val geocoder = Geocoder(context)
        return try {
            val addresses: List<Address> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Each listener callback resumes the coroutine: success passes the matches, and an
                // error passes an empty list, so a geocoder error ends as a null result instead of
                // an exception.
                suspendCancellableCoroutine { cont ->
                    geocoder.getFromLocationName(
                        address,
                        1,
                        object : Geocoder.GeocodeListener {
                            override fun onGeocode(addresses: MutableList<Address>) {
                                cont.resume(addresses)
                            }

                            override fun onError(errorMessage: String?) {
                                cont.resume(emptyList())
                            }
                        },
                    )
                }
            } else {
                // A null result from the legacy call is treated the same as no match.
                geocodeLegacy(geocoder, address) ?: emptyList()
            }
            if (addresses.isNotEmpty()) {
                val loc = addresses[0]
                Pair(loc.latitude, loc.longitude)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }
}
