package com.garvovia.app.ui.today

import android.content.Context
import com.garvovia.app.ui.components.inviteToPair

/** Sends the pairing invitation for [birthDate], run from the screen's coroutine scope. */
private suspend fun sendPairInvite(context: Context, birthDate: String) {
    // Passes birthDate unchanged; any exception from inviteToPair reaches the caller.
    inviteToPair(context, birthDate)
}
