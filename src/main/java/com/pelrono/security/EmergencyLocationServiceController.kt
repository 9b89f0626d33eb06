/*
 * Contract to start, flag an emergency on, and stop location service.
 */
package com.pelrono.security

interface EmergencyLocationServiceController {
    fun start()
    fun markEmergencyTriggered()
    fun stop()
}
