/*
 * Possible outcomes of a permission check, including permanent denial and not required.
 */
package com.pelrono.core.security

enum class SecurityPermissionStatus {
    GRANTED,
    DENIED,
    DENIED_PERMANENTLY,
    UNAVAILABLE,
    NOT_REQUIRED,
}
