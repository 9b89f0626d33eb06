/*
 * Default tracking settings: intervals, ages and timeouts are in milliseconds; displacement and
 * accuracy are in meters.
 */
package com.pelrono.security

data class EmergencyLocationTrackerConfig(
    val normalIntervalMillis: Long = 5_000L,
    val minimumDisplacementMeters: Float = 10f,
    val maximumLocationAgeMillis: Long = 30_000L,
    val minimumAcceptedAccuracyMeters: Float = 100f,
    val firstFixTimeoutMillis: Long = 20_000L,
)
