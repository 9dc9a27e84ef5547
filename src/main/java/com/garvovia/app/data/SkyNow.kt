/*
 * Serializable snapshot holding positions, a moon and retro entries; missing fields decode to
 * empty defaults.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SkyNow(
    val positions: List<AstroPosition> = emptyList(),
    val moon: SkyMoon = SkyMoon(),
    val retro: List<Titled> = emptyList(),
)
