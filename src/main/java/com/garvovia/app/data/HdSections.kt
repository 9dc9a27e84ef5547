/*
 * Groups optional text sections, typed values and lists into one serializable value, where each
 * section may be present or absent on its own.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so kotlinx.serialization can decode input that omits any key
 * and leaves that section null instead of failing.
 */
@Serializable
data class HdSections(
    val portrait: HdText? = null,
    val decisions: HdText? = null,
    val path: HdText? = null,
    val work: HdText? = null,
    val people: HdText? = null,
    val theme: HdText? = null,
    val type: HdType? = null,
    val authority: Titled? = null,
    val profile: HdProfile? = null,
    val centers: List<HdCenter>? = null,
    val channels: List<HdChannel>? = null,
    val gates: List<HdGate>? = null,
    val cross: HdCross? = null,
    val variables: List<HdVariable>? = null,
)
