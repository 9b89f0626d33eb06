/*
 * Hosts the emergency session coordinator inside a foreground service so its work can continue
 * while the app is in the background. Each start command does three things in order: it puts the
 * service in the foreground with an ongoing silent notification, swaps that notification's text
 * when the emergency action arrives, and then starts the injected coordinator and asks it to
 * recover a session. onDestroy stops the coordinator. Both notifications share one channel,
 * created in onCreate, and one notification id. START_STICKY asks the system to recreate the
 * service after it is killed, which reruns this sequence with a null intent.
 */
package com.pelrono.security

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.pelrono.MainActivity

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

private const val EMERGENCY_LOCATION_CHANNEL_ID = "emergency_location_session"
/**
 * Shared by both notifications, so the notify call in updateEmergencyTriggeredNotification
 * replaces the foreground notification instead of adding a second one.
 */
private const val EMERGENCY_LOCATION_NOTIFICATION_ID = 4103
private const val LOG_TAG = "EmergencyLocationService"

@AndroidEntryPoint(Service::class)
class EmergencyLocationForegroundService : Hilt_EmergencyLocationForegroundService() {
    @Inject lateinit var coordinator: EmergencySessionCoordinator

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * Runs on every start command. coordinator.start returns early while its collectors are
     * active, but recover launches a new attempt each time.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started through startForegroundService must call startForeground within a
        // short time limit, so this comes before any other work.
        startAsForeground()
        if (intent?.action == ACTION_EMERGENCY_TRIGGERED) {
            updateEmergencyTriggeredNotification()
        }
        coordinator.start()
        coordinator.recover()
        return START_STICKY
    }

    override fun onDestroy() {
        coordinator.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startAsForeground() {
        val notification = NotificationCompat.Builder(this, EMERGENCY_LOCATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_map)
            .setContentTitle("Workstation")
            .setContentText("Proteção ativa. Localização sendo registrada.")
            .setContentIntent(openAppIntent())
            .setOngoing(true)
            .setSilent(true)
            .build()

        runCatching {
            // The location type is passed only from Q onward and only when fine or coarse location
            // is granted, because the system can reject the location type without that permission;
            // runCatching catches any such rejection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && hasLocationPermission()) {
                startForeground(
                    EMERGENCY_LOCATION_NOTIFICATION_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
                )
            } else {
                startForeground(EMERGENCY_LOCATION_NOTIFICATION_ID, notification)
            }
        }.onFailure { error ->
            Log.e(LOG_TAG, "Falha ao iniciar foreground service de localização.", error)
            // Stopping the service leads to onDestroy, which stops the coordinator.
            stopSelf()
        }
    }

    private fun updateEmergencyTriggeredNotification() {
        val notification = NotificationCompat.Builder(this, EMERGENCY_LOCATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_map)
            .setContentTitle("Workstation")
            .setContentText("Emergência ativa. Proteção local em andamento.")
            .setContentIntent(openAppIntent())
            .setOngoing(true)
            .setSilent(true)
            .build()
        // Reusing the foreground id updates the visible ongoing notification in place.
        getSystemService(NotificationManager::class.java).notify(EMERGENCY_LOCATION_NOTIFICATION_ID, notification)
    }

    /**
     * Either coarse or fine location is enough to declare the location service type.
     */
    private fun hasLocationPermission(): Boolean =
        hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
            hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)

    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Request code 0 with the same intent yields one shared PendingIntent. UPDATE_CURRENT
     * refreshes it, and FLAG_IMMUTABLE satisfies the mutability flag that newer Android versions
     * require.
     */
    private fun openAppIntent(): PendingIntent =
        PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    private fun createNotificationChannel() {
        // Notification channels exist only from O onward; on older versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Low importance plays no sound, which matches setSilent on both notifications.
        val channel = NotificationChannel(
            EMERGENCY_LOCATION_CHANNEL_ID,
            "Sessão de emergência",
            NotificationManager.IMPORTANCE_LOW,
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    companion object {
        /**
         * Sent by the controller's markEmergencyTriggered to switch the notification text.
         */
        const val ACTION_EMERGENCY_TRIGGERED = "com.pelrono.security.EMERGENCY_TRIGGERED"
    }
}
