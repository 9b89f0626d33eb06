/*
 * Result of checking a contact: valid, or which field failed (name or phone).
 */
package com.pelrono.core.security

enum class EmergencyContactValidationStatus {
    VALID,
    INVALID_NAME,
    INVALID_PHONE,
}
