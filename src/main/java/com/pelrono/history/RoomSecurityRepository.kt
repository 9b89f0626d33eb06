package com.pelrono.history

import com.pelrono.core.security.EmergencyContact
import com.pelrono.core.security.SecurityEvent
import com.pelrono.core.security.SecurityRepository
import com.pelrono.core.security.SecurityRequirement
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RoomSecurityRepository(
    private val securityDao: SecurityDao,
) : SecurityRepository {
    /**
     * The DAO Flow emits again when Room sees the table change, and a null row maps to null when
     * no contact is primary.
     */
    override fun observePrimaryEmergencyContact(): Flow<EmergencyContact?> =
        securityDao.observePrimaryEmergencyContact().map { it?.toDomain() }

    override suspend fun loadPrimaryEmergencyContact(): EmergencyContact? =
        securityDao.loadPrimaryEmergencyContact()?.toDomain()

    override suspend fun upsertEmergencyContact(contact: EmergencyContact) {
        securityDao.upsertEmergencyContact(contact.toEntity())
    }

    override suspend fun upsertRequirements(requirements: List<SecurityRequirement>) {
        securityDao.upsertRequirements(requirements.map(SecurityRequirement::toEntity))
    }

    override suspend fun listRequirements(): List<SecurityRequirement> =
        securityDao.listRequirements().map(SecurityRequirementEntity::toDomain)

    override suspend fun recordSecurityEvent(event: SecurityEvent) {
        securityDao.insertSecurityEvent(event.toEntity())
    }

    override suspend fun listSecurityEvents(): List<SecurityEvent> =
        securityDao.listSecurityEvents().map(SecurityEventEntity::toDomain)
}
