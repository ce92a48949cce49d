package com.solsaza.ui.screens

/** Why the client list is open: to browse clients or to pick one for a quote. */
enum class ClientListPurpose { Browse, PickForQuote }
