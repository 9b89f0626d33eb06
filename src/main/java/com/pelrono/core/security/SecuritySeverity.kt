/*
 * How much a requirement matters, held in SecurityRequirement.severity separately from its status.
 */
package com.pelrono.core.security

enum class SecuritySeverity {
    BLOCKING,
    WARNING,
}
