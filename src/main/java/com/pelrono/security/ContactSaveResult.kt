package com.pelrono.security

import com.pelrono.core.security.EmergencyContact

/**
 * A save produces either the stored contact or a rejection message.
 */
sealed interface ContactSaveResult {
    data class Saved(val contact: EmergencyContact) : ContactSaveResult

    data class Rejected(val message: String) : ContactSaveResult
}
