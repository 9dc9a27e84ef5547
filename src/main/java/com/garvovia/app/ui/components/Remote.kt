/*
 * Holds a value, an error and an attempt count as Compose snapshot state, so composables reading
 * them recompose after each write.
 */
package com.garvovia.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Estado remoto observável: valor, erro e contador de tentativas.
class Remote<T>(value: T) {
    var value by mutableStateOf(value)
    var error by mutableStateOf<String?>(null)
    /**
     * Starts at zero; within this class only reload changes it, adding one per call.
     */
    var attempt by mutableIntStateOf(0)

    // Incrementa o contador de tentativas para disparar uma nova consulta.
    fun reload() {
        attempt++
    }
}
