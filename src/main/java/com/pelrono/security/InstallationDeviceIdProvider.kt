package com.pelrono.security

import android.content.Context

import com.pelrono.core.security.DeviceIdProvider

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val DEVICE_ID_PREFERENCES = "installation"
private const val DEVICE_ID_KEY = "device_id"

/**
 * One random id per installation: made on first use and kept in shared preferences, so it stays
 * the same across restarts and is gone after an uninstall.
 */
class InstallationDeviceIdProvider(
    private val context: Context,
) : DeviceIdProvider {
    override suspend fun deviceId(): String = withContext(Dispatchers.IO) {
        synchronized(this@InstallationDeviceIdProvider) {
            val preferences = context.getSharedPreferences(DEVICE_ID_PREFERENCES, Context.MODE_PRIVATE)
            preferences.getString(DEVICE_ID_KEY, null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString(DEVICE_ID_KEY, it).commit() }
        }
    }
}
