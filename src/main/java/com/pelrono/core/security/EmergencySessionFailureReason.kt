/*
 * Names why an emergency session failed; technical failure is the only value.
 */
package com.pelrono.core.security

enum class EmergencySessionFailureReason {
    TECHNICAL_FAILURE,
}
