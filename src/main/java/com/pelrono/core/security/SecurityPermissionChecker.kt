/*
 * Contract for a suspending check that returns results for the required permissions.
 */
package com.pelrono.core.security

interface SecurityPermissionChecker {
    suspend fun checkRequiredPermissions(): List<SecurityPermissionCheck>
}
