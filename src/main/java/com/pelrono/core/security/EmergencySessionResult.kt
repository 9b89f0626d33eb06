/*
 * Models the outcome of a session operation: Success holds the session, Rejected holds a reason,
 * and Failure holds a reason plus a message.
 */
package com.pelrono.core.security

sealed interface EmergencySessionResult {
    data class Success(val session: EmergencySession) : EmergencySessionResult

    data class Rejected(
        val reason: EmergencySessionRejectionReason,
    ) : EmergencySessionResult

    data class Failure(
        val reason: EmergencySessionFailureReason,
        val message: String,
    ) : EmergencySessionResult
}
