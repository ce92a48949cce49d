/*
 * Lists three access states: locked, unlocked, and unauthorized.
 */
package com.solsaza.logic

enum class AuthStatus {
    LOCKED,
    UNLOCKED,
    UNAUTHORIZED,
}
