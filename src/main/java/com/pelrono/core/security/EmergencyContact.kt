/*
 * Immutable emergency contact record whose validity is taken from its validation status.
 */
package com.pelrono.core.security

import java.time.Instant

data class EmergencyContact(
    val id: String,
    val name: String,
    val phone: String,
    val validationStatus: EmergencyContactValidationStatus,
    val isPrimary: Boolean,
    val createdAt: Instant,
    val updatedAt: Instant,
) {
    /**
     * Computed once at construction; as a body property it is left out of equals, hashCode and
     * toString.
     */
    val isValid: Boolean = validationStatus == EmergencyContactValidationStatus.VALID
}
