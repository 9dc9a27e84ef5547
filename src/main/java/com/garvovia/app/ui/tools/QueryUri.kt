package com.garvovia.app.ui.tools

import android.net.Uri

// TEMPORARY (branch astro): the same queryUri that MatrixScreen.kt declares, until MatrixScreen.kt
// joins the build; delete this file then.
fun queryUri(q: String): Uri = Uri.parse("https://x/" + q)
