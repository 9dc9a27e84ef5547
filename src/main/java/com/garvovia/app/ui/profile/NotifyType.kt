/*
 * Serializable record of a notification kind with its id, title and on/off flag.
 */
package com.garvovia.app.ui.profile

import kotlinx.serialization.Serializable

/**
 * When decoding, title and on may be missing and default to empty and true.
 */
@Serializable
data class NotifyType(val id: String, val title: String = "", val on: Boolean = true)
