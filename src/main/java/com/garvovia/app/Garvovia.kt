/*
 * Any Context can reach the GarvoviaApp instance through its applicationContext.
 */
@file:JvmName("GarvoviaAppKt")

package com.garvovia.app

import android.content.Context

val Context.garvovia get() = applicationContext as GarvoviaApp
