package com.garvovia.app.data

import kotlinx.serialization.Serializable

/** Записи дневника практики (GET /api/practices/:id/journal), новые первыми. */
@Serializable
data class JournalAnswer(val entries: List<JournalEntry> = emptyList())
