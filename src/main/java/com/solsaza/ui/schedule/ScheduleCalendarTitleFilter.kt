package com.solsaza.ui.schedule
