/*
 * Kinds of entity that a Deletable can refer to.
 */
package com.solsaza.logic.core

enum class EntityType { QUOTE, APPOINTMENT, CLIENT, SETTING }
