package com.solsaza.core

/**
 * Cross-platform actions interface for diagnostics and testing.
 */
interface PlatformActions {
  /**
   * This returns a String. The interface fixes no format for its content.
   */
  fun executeSystemCheck(): String
  fun logEvent(message: String)
}
