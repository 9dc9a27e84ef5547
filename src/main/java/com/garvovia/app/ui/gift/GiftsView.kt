/*
 * Serializable holder of gift certificates, defaulting to an empty list.
 */
package com.garvovia.app.ui.gift

import kotlinx.serialization.Serializable

@Serializable data class GiftsView(val gifts: List<GiftCert> = emptyList())
