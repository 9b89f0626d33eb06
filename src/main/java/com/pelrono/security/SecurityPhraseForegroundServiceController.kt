/*
 * Starts and stops the phrase foreground service through the given Context. From Android O it uses
 * startForegroundService, which lets a service that must go foreground be launched; older versions
 * use plain startService.
 */
package com.pelrono.security

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat

class SecurityPhraseForegroundServiceController(
    private val context: Context
) : SecurityPhraseServiceController {

    override fun start() {
        val intent = Intent(context, SecurityPhraseForegroundService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent)
        } else {
            context.startService(intent)
        }
    }

    override fun stop() {
        context.stopService(Intent(context, SecurityPhraseForegroundService::class.java))
    }
}
