/*
 * Status of one permission at checkedAt, with re-request and settings flags; androidPermission may
 * be null.
 */
package com.pelrono.core.security

import java.time.Instant

data class SecurityPermissionCheck(
    val id: SecurityPermissionId,
    val androidPermission: String?,
    val status: SecurityPermissionStatus,
    val canRequestAgain: Boolean,
    val requiresSettings: Boolean,
    val checkedAt: Instant,
)
