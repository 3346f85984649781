/*
 * Wraps composable content in a Material 3 light color scheme that sets only the primary, primary
 * container, on-primary-container and error colors, so every other role keeps the library default.
 */
package com.zalrivel.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 应用主题：绿色主色，与状态标记的 OkGreen 一致。 */
@Composable
fun ZalriVelTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Color(0xFF176B55),
            primaryContainer = Color(0xFFCDEBDD),
            onPrimaryContainer = Color(0xFF0B2E24),
            error = Color(0xFFB84B3F),
        ),
        content = content,
    )
}
