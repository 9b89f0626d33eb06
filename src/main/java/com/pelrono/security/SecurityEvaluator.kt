/*
 * Turns permission checks and the primary emergency contact into exactly two blocking security
 * requirements, one for notification permission and one for the contact. evaluateRequirements
 * builds both with the same checkedAt time and returns them sorted by requirement id name, so the
 * order does not depend on how the list is assembled. The class keeps no state between calls.
 */
package com.pelrono.security

import com.pelrono.core.security.EmergencyContact
import com.pelrono.core.security.SecurityPermissionCheck
import com.pelrono.core.security.SecurityPermissionId
import com.pelrono.core.security.SecurityPermissionStatus
import com.pelrono.core.security.SecurityRequirement
import com.pelrono.core.security.SecurityRequirementId
import com.pelrono.core.security.SecurityRequirementStatus
import com.pelrono.core.security.SecuritySeverity
import java.time.Instant

class SecurityEvaluator {

    /**
     * An empty permission list and a null contact still yield both requirements, each with status
     * PENDING.
     */
    fun evaluateRequirements(
        permissions: List<SecurityPermissionCheck>,
        primaryContact: EmergencyContact?,
        checkedAt: Instant
    ): List<SecurityRequirement> {
        // Sorting uses the enum name, not its ordinal, so renaming an id can change the order
        // callers see.
        return listOf(
            notificationRequirement(permissions, checkedAt),
            emergencyContactRequirement(primaryContact, checkedAt)
        ).sortedBy { it.id.name }
    }

    private fun notificationRequirement(
        permissions: List<SecurityPermissionCheck>,
        checkedAt: Instant
    ): SecurityRequirement {
        // Only the first POST_NOTIFICATIONS entry counts, so any later duplicates are ignored;
        // with no such entry, permission is null.
        val permission = permissions.firstOrNull { it.id == SecurityPermissionId.POST_NOTIFICATIONS }
        // The when has no else branch, so a new permission status will not compile until it is
        // mapped here. A missing entry is grouped with DENIED and becomes PENDING, while
        // DENIED_PERMANENTLY and UNAVAILABLE become BLOCKED.
        val status = when (permission?.status) {
            SecurityPermissionStatus.GRANTED,
            SecurityPermissionStatus.NOT_REQUIRED -> SecurityRequirementStatus.PASSED
            SecurityPermissionStatus.DENIED,
            null -> SecurityRequirementStatus.PENDING
            SecurityPermissionStatus.DENIED_PERMANENTLY,
            SecurityPermissionStatus.UNAVAILABLE -> SecurityRequirementStatus.BLOCKED
        }
        // userFixable is also true when the entry is missing, because null != UNAVAILABLE.
        return SecurityRequirement(
            id = SecurityRequirementId.POST_NOTIFICATIONS_PERMISSION,
            name = "Notificações",
            description = "Permite avisos visíveis do Android para operação de Segurança.",
            severity = SecuritySeverity.BLOCKING,
            status = status,
            reason = when (status) {
                // PENDING is the only other status this function produces, so the else branch
                // below covers it.
                SecurityRequirementStatus.PASSED -> "Permissão de notificações disponível."
                SecurityRequirementStatus.BLOCKED -> "Permissão de notificações bloqueada ou indisponível."
                else -> "Permissão de notificações ainda não concedida."
            },
            recommendedAction = if (permission?.requiresSettings == true) {
                "Abrir configurações do Android e permitir notificações."
            } else {
                "Solicitar permissão de notificações."
            },
            userFixable = permission?.status != SecurityPermissionStatus.UNAVAILABLE,
            checkedAt = checkedAt
        )
    }

    private fun emergencyContactRequirement(
        primaryContact: EmergencyContact?,
        checkedAt: Instant
    ): SecurityRequirement {
        // A null contact and one that fails isValid both count as unconfigured. This requirement
        // is only ever PASSED or PENDING, never BLOCKED.
        val configured = primaryContact?.isValid == true
        // Severity, recommended action and userFixable are fixed here, so only status and reason
        // depend on the contact.
        return SecurityRequirement(
            id = SecurityRequirementId.EMERGENCY_CONTACT,
            name = "Contato de emergência",
            description = "Mantém pelo menos um contato principal configurado para protocolos futuros.",
            severity = SecuritySeverity.BLOCKING,
            status = if (configured) SecurityRequirementStatus.PASSED else SecurityRequirementStatus.PENDING,
            reason = if (configured) {
                "Contato principal válido configurado."
            } else {
                "Nenhum contato principal válido configurado."
            },
            recommendedAction = "Configurar manualmente um contato de emergência.",
            userFixable = true,
            checkedAt = checkedAt
        )
    }
}
