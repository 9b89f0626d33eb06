/*
 * Evaluates security readiness. Under a mutex, each evaluation reads the required permission
 * checks and the primary emergency contact, passes them through the evaluator and the release
 * gate, stores the requirements, logs start, outcome and completion events, and publishes a
 * snapshot to a StateFlow. Saving a contact validates and upserts it under the same lock, then
 * runs a fresh evaluation once the lock is released. Readiness queries re-run the whole evaluation
 * rather than reading the cached status.
 */
package com.pelrono.security

import com.pelrono.core.security.EmergencyContact
import com.pelrono.core.security.EmergencyContactValidationStatus
import com.pelrono.core.security.SecurityEvent
import com.pelrono.core.security.SecurityEventResult
import com.pelrono.core.security.SecurityEventType
import com.pelrono.core.security.SecurityPermissionCheck
import com.pelrono.core.security.SecurityReadiness
import com.pelrono.core.security.SecurityReadinessProvider
import com.pelrono.core.security.SecurityReadinessStatus
import com.pelrono.core.security.SecurityReleaseGateEvaluation
import com.pelrono.core.security.SecurityReleaseGateStatus

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SecurityCoordinator(
    private val dependencies: SecurityCoordinatorDependencies
) : SecurityReadinessProvider {
    /**
     * Serializes evaluations and contact saves so that repository writes and status publication do
     * not interleave. Mutex is not reentrant, so calling evaluateSecurity while holding it would
     * suspend forever.
     */
    private val mutex = Mutex()
    private val mutableStatus = MutableStateFlow(SecurityStatus())
    /**
     * Holds a default SecurityStatus until the first evaluation publishes.
     */
    val status: StateFlow<SecurityStatus> = mutableStatus.asStateFlow()

    suspend fun initialize(): SecurityReleaseGateEvaluation = evaluateSecurity()

    /**
     * Each call performs a full evaluation, including its event writes. Justifications "A" and "B"
     * produce the message "A | B", and an empty list produces an empty message.
     */
    override suspend fun currentReadiness(): SecurityReadiness {
        val evaluation = evaluateSecurity()
        return SecurityReadiness(
            status = when (evaluation.status) {
                SecurityReleaseGateStatus.READY -> SecurityReadinessStatus.READY
                SecurityReleaseGateStatus.DEGRADED -> SecurityReadinessStatus.DEGRADED
                SecurityReleaseGateStatus.NOT_READY -> SecurityReadinessStatus.NOT_READY
            },
            message = evaluation.justifications.joinToString(" | ")
        )
    }

    suspend fun evaluateSecurity(): SecurityReleaseGateEvaluation = withContext(dependencies.dispatcher) {
        mutex.withLock {
            dependencies.repository.recordSecurityEvent(
                securityEvent(SecurityEventType.SECURITY_EVALUATION_STARTED, "Avaliação iniciada.")
            )
            // A single timestamp is shared by the evaluator and the gate, so both judge the same
            // instant.
            val now = dependencies.clock.now()
            val permissions = dependencies.permissionChecker.checkRequiredPermissions()
            val contact = dependencies.repository.loadPrimaryEmergencyContact()
            val requirements = dependencies.evaluator.evaluateRequirements(permissions, contact, now)
            val evaluation = dependencies.releaseGate.evaluate(requirements, now)
            dependencies.repository.upsertRequirements(requirements)
            val eventType = when (evaluation.status) {
                SecurityReleaseGateStatus.READY -> SecurityEventType.SECURITY_GATE_READY
                SecurityReleaseGateStatus.DEGRADED -> SecurityEventType.SECURITY_GATE_DEGRADED
                SecurityReleaseGateStatus.NOT_READY -> SecurityEventType.SECURITY_GATE_BLOCKED
            }
            // The note is the enum name, for example "DEGRADED".
            dependencies.repository.recordSecurityEvent(securityEvent(eventType, evaluation.status.name))
            dependencies.repository.recordSecurityEvent(
                securityEvent(SecurityEventType.SECURITY_EVALUATION_COMPLETED, "Avaliação concluída.")
            )
            // Publishing comes after the event writes, so the snapshot's event list already
            // contains this run's three events.
            publish(evaluation, contact, permissions)
            evaluation
        }
    }

    suspend fun savePrimaryEmergencyContact(name: String, phone: String): ContactSaveResult {
        val result: ContactSaveResult = withContext(dependencies.dispatcher) {
            mutex.withLock {
                val now = dependencies.clock.now()
                // The phone is normalized before validation, and the normalized form is the one
                // stored.
                val normalizedPhone = dependencies.contactValidator.normalizePhone(phone)
                val validation = dependencies.contactValidator.validate(name, normalizedPhone)
                if (validation != EmergencyContactValidationStatus.VALID) {
                    // This return@withLock leaves only the lock block. A rejected save still goes
                    // on to the re-evaluation below.
                    return@withLock ContactSaveResult.Rejected(
                        message = "Contato inválido: ${validation.name}."
                    )
                }
                val existing = dependencies.repository.loadPrimaryEmergencyContact()
                // Reusing the existing id and createdAt makes the upsert replace the current
                // contact. A new contact gets a fresh id, with createdAt and the last timestamp
                // both set to now.
                val contact = EmergencyContact(
                    existing?.id ?: dependencies.idGenerator.nextId(),
                    name.trim(),
                    normalizedPhone,
                    validation,
                    true,
                    existing?.createdAt ?: now,
                    now
                )
                dependencies.repository.upsertEmergencyContact(contact)
                dependencies.repository.recordSecurityEvent(
                    securityEvent(
                        type = if (existing == null) {
                            SecurityEventType.EMERGENCY_CONTACT_CREATED
                        } else {
                            SecurityEventType.EMERGENCY_CONTACT_UPDATED
                        },
                        detail = "Contato principal salvo sem registrar telefone em evento.",
                        emergencyContactId = contact.id
                    )
                )
                ContactSaveResult.Saved(contact)
            }
        }
        // This runs outside the lock because the mutex is not reentrant. It runs for both Saved
        // and Rejected outcomes and refreshes the published status.
        evaluateSecurity()
        return result
    }

    /**
     * This only appends an event. It takes no lock and triggers no evaluation, so the published
     * status does not show the event until the next evaluation.
     */
    suspend fun markEmergencyConfirmationStarted() {
        dependencies.repository.recordSecurityEvent(
            securityEvent(SecurityEventType.EMERGENCY_TRIGGER_CONFIRMATION_STARTED, "Confirmação iniciada.")
        )
    }

    suspend fun markEmergencyConfirmationCancelled() {
        dependencies.repository.recordSecurityEvent(
            securityEvent(SecurityEventType.EMERGENCY_TRIGGER_CONFIRMATION_CANCELLED, "Confirmação cancelada.")
        )
    }

    private suspend fun publish(
        evaluation: SecurityReleaseGateEvaluation,
        contact: EmergencyContact?,
        permissionChecks: List<SecurityPermissionCheck>
    ) {
        // The event list is read from the repository at publish time, not taken from the events
        // created in this run.
        mutableStatus.value = SecurityStatus(
            evaluation,
            contact,
            permissionChecks,
            dependencies.repository.listSecurityEvents()
        )
    }

    private fun securityEvent(
        type: SecurityEventType,
        detail: String,
        emergencyContactId: String? = null
    ): SecurityEvent {
        // Each event gets its own id and clock reading, which can differ slightly from the
        // evaluation's timestamp. The result is always recorded as SUCCESS.
        return SecurityEvent(
            id = dependencies.idGenerator.nextId(),
            occurredAt = dependencies.clock.now(),
            type = type,
            result = SecurityEventResult.SUCCESS,
            contactId = emergencyContactId,
            note = detail
        )
    }
}
