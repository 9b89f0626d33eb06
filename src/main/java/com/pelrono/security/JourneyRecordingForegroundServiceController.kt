package com.pelrono.security

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * Keeps the journey's protection running in the foreground while a journey is active. The app's
 * only such service is EmergencyLocationForegroundService: its ongoing notification reads
 * "Proteção ativa. Localização sendo registrada." and it runs the emergency session coordinator.
 */
class JourneyRecordingForegroundServiceController(
    private val context: Context,
) : JourneyRecordingServiceController {
    override fun start() {
        ContextCompat.startForegroundService(
            context,
            Intent(context, EmergencyLocationForegroundService::class.java),
        )
    }

    override fun stop() {
        context.stopService(Intent(context, EmergencyLocationForegroundService::class.java))
    }
}
