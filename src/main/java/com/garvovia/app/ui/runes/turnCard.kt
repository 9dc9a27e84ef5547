/*
 * Delays a card's turn animation according to its position in the spread.
 */
package com.garvovia.app.ui.runes

import androidx.compose.animation.core.tween

private suspend fun turnCard(i: Int, turn: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>) {
    // Card 2 waits 500 ms before it starts turning.
    kotlinx.coroutines.delay(i * 250L)
    turn.animateTo(0f, tween(700))
}
