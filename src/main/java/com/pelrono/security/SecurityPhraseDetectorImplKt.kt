package com.pelrono.security

/**
 * Restart delay bounds in milliseconds: 500 ms base, 5 000 ms cap.
 */
private const val BASE_RESTART_DELAY_MILLIS = 500L

private const val MAX_RESTART_DELAY_MILLIS = 5_000L

private const val DETECTION_COOLDOWN_MILLIS = 10_000L
