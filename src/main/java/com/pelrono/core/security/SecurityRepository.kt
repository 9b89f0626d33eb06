/*
 * Persists security requirements, security events and emergency contacts through suspending calls;
 * the primary emergency contact can be loaded once or observed as a flow, both nullable to allow
 * for no contact.
 */
package com.pelrono.core.security

import kotlinx.coroutines.flow.Flow

interface SecurityRepository {
    suspend fun upsertRequirements(requirements: List<SecurityRequirement>)
    suspend fun listRequirements(): List<SecurityRequirement>
    suspend fun recordSecurityEvent(event: SecurityEvent)
    suspend fun listSecurityEvents(): List<SecurityEvent>
    suspend fun upsertEmergencyContact(contact: EmergencyContact)
    suspend fun loadPrimaryEmergencyContact(): EmergencyContact?
    fun observePrimaryEmergencyContact(): Flow<EmergencyContact?>
}
