package com.solsaza.ui.shell
