/*
 * The two outcomes ProtoClientRegistry.getQuoteAction can return for a client.
 */
package com.solsaza.logic

enum class ProtoQuoteAction { VIEW_EXISTING, CREATE_NEW }
