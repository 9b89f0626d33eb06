/*
 * Groups a remote session id, access token hash and expiry instant.
 */
package com.pelrono.core.security

import java.time.Instant

data class EmergencySessionRemoteStart(
    val remoteId: String,
    val accessTokenHash: String,
    val expiresAt: Instant,
)
