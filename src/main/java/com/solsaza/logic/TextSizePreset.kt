/*
 * Text size choices; STANDARD is serialized under the name SMALL.
 */
package com.solsaza.logic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TextSizePreset {
    LARGE,
    @SerialName("SMALL")
    STANDARD,
}
