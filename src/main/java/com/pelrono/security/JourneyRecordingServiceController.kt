/*
 * Starts and stops the service that keeps journey protection running.
 */
package com.pelrono.security

interface JourneyRecordingServiceController {
    fun start()

    fun stop()
}
