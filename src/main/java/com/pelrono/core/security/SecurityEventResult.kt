/*
 * Outcome of a security event: succeeded, rejected or failed.
 */
package com.pelrono.core.security

enum class SecurityEventResult { SUCCESS, REJECTED, FAILURE }
