package com.garvovia.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.garvovia.app.ui.sleep.SleepScreen

/** Content of the sleep destination in the main nav graph. */
internal val sleepDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    SleepScreen()
}
