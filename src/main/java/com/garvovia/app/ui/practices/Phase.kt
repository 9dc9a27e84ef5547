package com.garvovia.app.ui.practices

/** Фаза практики: title — подпись, seconds — длительность, scale — целевой масштаб (может отсутствовать). */
internal data class Phase(val title: String, val seconds: Int, val scale: Float?)
