package com.garvovia.app.ui.practices

import com.garvovia.app.sleep.SleepTrack

/** Карточка музыки: подборка треков с названием и обложкой. */
internal data class MusicCard(val id: String, val title: String, val pic: String, val tracks: List<SleepTrack>)
