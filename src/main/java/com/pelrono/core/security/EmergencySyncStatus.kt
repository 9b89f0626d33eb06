/*
 * Lists five sync states: PENDING, SYNCING, SYNCED, and retryable or permanent failure.
 */
package com.pelrono.core.security

enum class EmergencySyncStatus {
    PENDING,
    SYNCING,
    SYNCED,
    FAILED_RETRYABLE,
    FAILED_PERMANENT,
}
