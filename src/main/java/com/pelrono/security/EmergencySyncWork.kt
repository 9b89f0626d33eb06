package com.pelrono.security

private const val EMERGENCY_SYNC_WORK_NAME = "emergency_session_sync"
/**
 * Backoff delay in seconds, i.e. 30 s.
 */
private const val EMERGENCY_SYNC_BACKOFF_SECONDS = 30L
