/*
 * Tracks an AuthStatus that starts LOCKED and flips to UNLOCKED on auth success or back to LOCKED
 * on lock.
 */
package com.solsaza.logic

class SecurityEngine {
    var currentStatus: AuthStatus = AuthStatus.LOCKED

    fun lockVault() {
        currentStatus = AuthStatus.LOCKED
    }

    fun onAuthSuccess() {
        currentStatus = AuthStatus.UNLOCKED
    }
}
