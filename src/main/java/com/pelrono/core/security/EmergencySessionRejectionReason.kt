/*
 * Names why an emergency session action is rejected, by journey, session or location state.
 */
package com.pelrono.core.security

enum class EmergencySessionRejectionReason {
    NO_ACTIVE_JOURNEY,
    SESSION_ALREADY_ACTIVE,
    NO_ACTIVE_SESSION,
    INVALID_LOCATION,
}
