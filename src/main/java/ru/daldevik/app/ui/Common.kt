/*
 * Shared Compose pieces for screens: a full-screen centered placeholder with a title and a hint,
 * and a back-arrow button that only forwards its click to the caller's callback.
 */
package ru.daldevik.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The caller's modifier comes first in the chain, then the column fills the remaining space, is
 * padded by 32 dp and centers both texts on both axes.
 */
@Composable
fun EmptyState(title: String, hint: String, modifier: Modifier = Modifier) {
    Column(
        modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            title, Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center,
        )
        // The hint sits 8 dp below the title, in a muted color and smaller style, so the title
        // reads as the main line.
        Text(
            hint, Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}

/** Стрелка «Назад» в верхней панели экрана. */
@Composable
fun BackNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // The second argument is the content description read out by accessibility services; the
        // AutoMirrored icon flips in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
    }
}
