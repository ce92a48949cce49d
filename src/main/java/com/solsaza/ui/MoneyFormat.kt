package com.solsaza.ui
