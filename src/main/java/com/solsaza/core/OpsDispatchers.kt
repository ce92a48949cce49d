package com.solsaza.core

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Background work off the main thread (IO on JVM/Android). */
object OpsDispatchers {
  /**
   * Blocking IO work runs here and is kept off the main thread.
   */
  val background: CoroutineDispatcher = Dispatchers.IO
}
