/*
 * Supplies the current security readiness on demand through a suspending call.
 */
package com.pelrono.core.security

interface SecurityReadinessProvider {
    suspend fun currentReadiness(): SecurityReadiness
}
