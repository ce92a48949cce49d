package com.welbelix.solsaza.ui
