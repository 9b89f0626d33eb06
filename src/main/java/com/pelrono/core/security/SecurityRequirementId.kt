/*
 * Names the checks that a SecurityRequirement can report, one constant per requirement.
 */
package com.pelrono.core.security

enum class SecurityRequirementId {
    POST_NOTIFICATIONS_PERMISSION,
    EMERGENCY_CONTACT,
}
