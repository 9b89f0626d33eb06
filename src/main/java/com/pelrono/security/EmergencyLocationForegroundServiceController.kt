/*
 * Drives the foreground service through intents. start and markEmergencyTriggered both call
 * startForegroundService and differ only by the emergency action, so marking the emergency also
 * starts the service if it is not running. stop asks the system to stop the service.
 */
package com.pelrono.security

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

class EmergencyLocationForegroundServiceController(
    private val context: Context,
) : EmergencyLocationServiceController {
    override fun start() {
        ContextCompat.startForegroundService(
            context,
            Intent(context, EmergencyLocationForegroundService::class.java),
        )
    }

    override fun markEmergencyTriggered() {
        ContextCompat.startForegroundService(
            context,
            Intent(context, EmergencyLocationForegroundService::class.java)
                .setAction(EmergencyLocationForegroundService.ACTION_EMERGENCY_TRIGGERED),
        )
    }

    override fun stop() {
        context.stopService(Intent(context, EmergencyLocationForegroundService::class.java))
    }
}
