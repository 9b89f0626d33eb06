/*
 * Exposes one schedule call that takes no arguments and returns nothing.
 */
package com.pelrono.core.security

interface EmergencySyncScheduler {
    fun schedule()
}
