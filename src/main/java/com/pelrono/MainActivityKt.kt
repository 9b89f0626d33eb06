@file:JvmName("MainActivityKt")

package com.pelrono

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Wraps content in MaterialTheme with its default colors, typography and shapes.
 */
@Composable internal fun WorkstationTheme(content: @Composable () -> Unit) { MaterialTheme { content() } }
