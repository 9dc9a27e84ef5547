package com.garvovia.app.ui.tools

import android.content.Context

import com.garvovia.app.data.MatrixReport
import com.garvovia.app.ui.components.inviteToPair

/** Sends a pair invite for this matrix. */
internal suspend fun inviteMatrixPair(context: Context, r: MatrixReport) {
    // Only the report id is passed on; nothing is caught here, so errors reach the caller.
    inviteToPair(context, calculationId = r.id)
}
