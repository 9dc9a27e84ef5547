package com.garvovia.app.ui.components

/** Центр + мировой радиус (единицы viewBox) элемента для попадания тапа. */
data class SvgHit(val id: String, val x: Float, val y: Float, val r: Float)
