/*
 * Suspending single-method interface that returns a device ID string, so a lambda can implement
 * it.
 */
package com.pelrono.core.security

fun interface DeviceIdProvider {
    suspend fun deviceId(): String
}
