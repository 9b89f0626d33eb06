package com.pelrono.journey

import android.content.pm.PackageManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

@Composable
private fun HistorySection(history: List<JourneyEventRow>) {
    Text(text = "Histórico", style = MaterialTheme.typography.titleLarge)
    // An empty history shows a placeholder instead of nothing.
    if (history.isEmpty()) Text("Sem eventos registrados para exibição.")
    else history.forEach { EventRow(it) }
}

@Composable
private fun EventRow(event: JourneyEventRow) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
    ) {
        Text(
            text = "${event.time} - ${event.type}",
            fontWeight = FontWeight.SemiBold
        )

        Text("${event.previousState} -> ${event.newState} | ${event.result}")

        // A blank detail adds no line, so such rows keep only two lines.
        if (event.detail.isNotBlank()) {
            Text(event.detail)
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun JourneyScreenPreview() {
    MaterialTheme {
        JourneyScreen(uiState = JourneyUiState(), actions = JourneyActions())
    }
}

/**
 * Any value other than the three listed, including an empty string, maps to "indisponível".
 */
private fun String.toMicrophonePermissionText(): String = when (this) {
    "GRANTED" -> "disponível"
    "PERMANENTLY_DENIED" -> "bloqueado nas configurações"
    "DENIED" -> "permissão necessária"
    else -> "indisponível"
}

private fun android.content.Context.vibrateBriefly() {
    // VibratorManager exists only from API 31, so older releases fetch the Vibrator service
    // directly.
    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        getSystemService(VibratorManager::class.java).defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        getSystemService(Vibrator::class.java)
    }

    // VibrationEffect needs API 26; below that the plain duration overload gives the same 180 ms
    // pulse.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(180L, VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
        @Suppress("DEPRECATION")
        vibrator.vibrate(180L)
    }
}

private fun android.content.Context.hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
