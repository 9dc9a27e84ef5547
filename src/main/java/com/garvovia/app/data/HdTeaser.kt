package com.garvovia.app.data

import kotlinx.serialization.Serializable

/** Decoded with the rest of its answer; no screen reads its fields. */
@Serializable
class HdTeaser
