/*
 * Supplies the app's Material 3 colour scheme, picking the dark or light palette from the system
 * setting and wrapping content in MaterialTheme so that descendants read their colours from it.
 */
package ru.daldevik.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val BlueDeep = Color(0xFF1E5F9E)
private val BlueBright = Color(0xFF2F81F7)
private val BluePale = Color(0xFFD5E4F7)
private val BlueInk = Color(0xFF0B2C4A)
private val NightBg = Color(0xFF12161B)
private val NightSurface = Color(0xFF1B222B)

/**
 * Only the primary and secondary roles are overridden here. Every other role keeps the
 * lightColorScheme default.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = BlueDeep,
    onPrimary = Color.White,
    primaryContainer = BluePale,
    onPrimaryContainer = BlueInk,
    secondary = BlueBright,
    onSecondary = Color.White,
)

/**
 * Background and surface share NightBg, so cards stand apart from the page only where
 * surfaceVariant is used.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = BlueBright,
    onPrimary = Color.White,
    primaryContainer = BlueDeep,
    onPrimaryContainer = Color.White,
    secondary = BlueBright,
    onSecondary = Color.White,
    background = NightBg,
    surface = NightBg,
    surfaceVariant = NightSurface,
)

@Composable
fun DiskViewTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so the palette follows a system theme switch
    // without any in-app toggle.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}
