/*
 * Cleans raw phone input and checks name length and phone digit count for an emergency contact.
 */
package com.pelrono.security

import com.pelrono.core.security.EmergencyContactValidationStatus

class EmergencyContactValidator {
    fun normalizePhone(input: String): String {
        // For example, " +55 (11) 9+8" becomes "+55119+8" here, and then "+551198", because only a
        // leading '+' survives.
        val raw = input.trim().filter { it.isDigit() || it == '+' }
        return if (raw.startsWith("+")) {
            "+" + raw.drop(1).filter { it.isDigit() }
        } else {
            raw.filter { it.isDigit() }
        }
    }

    fun validate(name: String, normalizedPhone: String): EmergencyContactValidationStatus {
        // The name is checked first, so a contact with a bad name and a bad phone reports
        // INVALID_NAME.
        if (name.trim().length < MIN_NAME_LENGTH) return EmergencyContactValidationStatus.INVALID_NAME
        val digits = normalizedPhone.count { it.isDigit() }
        return when {
            // The range is inclusive and '+' is not counted, so "+551198" has 6 digits and yields
            // INVALID_PHONE.
            digits in MIN_PHONE_DIGITS..MAX_PHONE_DIGITS -> EmergencyContactValidationStatus.VALID
            else -> EmergencyContactValidationStatus.INVALID_PHONE
        }
    }

    private companion object {
        const val MIN_NAME_LENGTH = 2
        const val MIN_PHONE_DIGITS = 8
        const val MAX_PHONE_DIGITS = 15
    }
}
