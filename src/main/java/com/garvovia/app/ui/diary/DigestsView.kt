package com.garvovia.app.ui.diary

import kotlinx.serialization.Serializable

// ─────────── диджест ───────────

@Serializable
data class DigestsView(val items: List<Digest> = emptyList())
