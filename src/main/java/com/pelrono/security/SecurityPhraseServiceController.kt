/*
 * Contract to start and stop the phrase protection service.
 */
package com.pelrono.security

interface SecurityPhraseServiceController {
    fun start()

    fun stop()
}
