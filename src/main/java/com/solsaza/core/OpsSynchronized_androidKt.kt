/*
 * Wraps the JVM synchronized block so shared code can lock on any object.
 */
@file:JvmName("OpsSynchronized_androidKt")

package com.solsaza.core

internal fun <T> opsSynchronized(lock: Any, block: () -> T): T =
  synchronized(lock, block)
