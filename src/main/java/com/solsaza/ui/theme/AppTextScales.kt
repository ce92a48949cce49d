/*
 * Holds the two fixed size tables that toAppTextScale picks between; every Large value sits 2 sp
 * above Standard.
 */
package com.solsaza.ui.theme

import androidx.compose.ui.unit.sp

object AppTextScales {
    val large: AppTextScale = AppTextScale(
        xs = 15.sp,
        sm = 16.sp,
        md = 17.sp,
        lg = 19.sp,
        xl = 21.sp,
        xxl = 23.sp,
        displaySm = 29.sp,
        displayLg = 33.sp,
        lineMultiline = 27.sp,
    )

    /**
     * Standard xs is 13 sp, above the 12 sp floor.
     */
    val standard: AppTextScale = AppTextScale(
        xs = 13.sp,
        sm = 14.sp,
        md = 15.sp,
        lg = 17.sp,
        xl = 19.sp,
        xxl = 21.sp,
        displaySm = 27.sp,
        displayLg = 31.sp,
        lineMultiline = 25.sp,
    )
}
