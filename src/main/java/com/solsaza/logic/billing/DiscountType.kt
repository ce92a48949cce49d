/*
 * Lists discount categories, including no discount and a custom one.
 */
package com.solsaza.logic.billing

enum class DiscountType {
    NONE, SENIOR, MILITARY, RESPONDER, CUSTOM
}
