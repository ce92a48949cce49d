/*
 * Turns default-network callbacks into a cold Boolean flow that reports whether the device has
 * validated internet. Each collector registers its own callback and gets the current state at
 * once. It then receives updates until collection stops and the callback is unregistered. Repeated
 * values are dropped.
 */
package com.solsaza.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Observes device connectivity.
 * Uses [ConnectivityManager.NetworkCallback].
 */
class ConnectivityObserver(context: Any) {
    /**
     * A non-Context argument throws ClassCastException at construction.
     */
    private val appContext = (context as Context).applicationContext
    private val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** True when the active network appears to have validated internet. */
    val isOnline: Flow<Boolean> = callbackFlow {
        val callback =
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Re-queries the active network instead of emitting true, so an available but
                    // unvalidated network reports false.
                    trySend(currentlyOnline())
                }

                override fun onLost(network: Network) {
                    trySend(currentlyOnline())
                }

                override fun onUnavailable() {
                    trySend(false)
                }

                override fun onCapabilitiesChanged(
                    network: Network,
                    networkCapabilities: NetworkCapabilities,
                ) {
                    val online =
                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    // trySend never suspends; the value is dropped if the buffer is full or the
                    // flow is closed.
                    trySend(online)
                }
            }

        connectivityManager.registerDefaultNetworkCallback(callback)
        // Emits the state at registration, so collectors get a value even if no callback fires.
        trySend(currentlyOnline())

        awaitClose {
            // runCatching swallows failures from unregistering, such as a callback that is no
            // longer registered.
            runCatching { connectivityManager.unregisterNetworkCallback(callback) }
        }
    }.distinctUntilChanged()

    private fun currentlyOnline(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
