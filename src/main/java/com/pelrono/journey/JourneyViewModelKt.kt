package com.pelrono.journey

import com.pelrono.core.journey.JourneyState
import com.pelrono.core.security.SecurityPermissionCheck
import com.pelrono.core.security.SecurityPermissionId
import com.pelrono.core.security.SecurityPermissionStatus

private fun SecurityPermissionId.isLocationPermission(): Boolean = when (this) {
    SecurityPermissionId.ACCESS_FINE_LOCATION,
    SecurityPermissionId.ACCESS_COARSE_LOCATION,
    SecurityPermissionId.ACCESS_BACKGROUND_LOCATION -> true
    else -> false
}

/**
 * A null check or null status counts as not permitted.
 */
private fun SecurityPermissionCheck?.notificationState(): String =
    when (this?.status) {
        SecurityPermissionStatus.GRANTED,
        SecurityPermissionStatus.NOT_REQUIRED -> "Permitidas"
        else -> "Permissão necessária"
    }

/**
 * Compares display names; any state other than OFF, EMERGENCY or ENDING counts as active.
 */
private val JourneyUiState.hasActiveJourneyForVoiceProtection: Boolean
    get() = stateName != JourneyState.OFF.displayName &&
        stateName != JourneyState.EMERGENCY.displayName &&
        stateName != JourneyState.ENDING.displayName

/**
 * 1234 cents gives "12.34"; the default locale picks the separator, so it may read "12,34".
 */
private fun Long.formatMoney(): String = String.format("%.2f", this / CENTS_IN_UNIT.toDouble())

/**
 * All three must hold: phrase configured, microphone granted, listening requested.
 */
private val SecurityUiState.shouldStartVoiceProtectionService: Boolean
    get() = securityPhraseConfigured &&
        microphonePermission == SecurityPermissionStatus.GRANTED.name &&
        voiceProtectionShouldListen

private val RECOVERABLE_RECOGNIZER_ERRORS = setOf(
    "CLIENT",
    "NO_MATCH",
    "SPEECH_TIMEOUT",
    "NETWORK",
    "RECOGNIZER_BUSY"
)

private const val CENTS_IN_UNIT = 100

/**
 * Seconds; MILLIS_IN_SECOND converts to milliseconds, so 30 s is 30000 ms.
 */
private const val MAX_ACTIVE_LOCATION_AGE_SECONDS = 30L

private const val MILLIS_IN_SECOND = 1_000L

/**
 * Valid coordinate ranges in degrees, inclusive.
 */
private const val LATITUDE_MIN = -90.0

private const val LATITUDE_MAX = 90.0

private const val LONGITUDE_MIN = -180.0

private const val LONGITUDE_MAX = 180.0
