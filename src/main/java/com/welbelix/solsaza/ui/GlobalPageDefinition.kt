/*
 * Declares GlobalPageDefinition as a singleton object with no members.
 */
package com.welbelix.solsaza.ui

object GlobalPageDefinition
