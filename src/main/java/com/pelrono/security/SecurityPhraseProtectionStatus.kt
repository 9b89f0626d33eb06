/*
 * Immutable snapshot of phrase protection: configuration, detector and microphone state,
 * controlled-test progress, and listening and restart diagnostics, with defaults describing an
 * unconfigured, idle, denied state.
 */
package com.pelrono.security

import com.pelrono.core.security.SecurityPermissionStatus
import com.pelrono.core.security.SecurityPhraseConfiguration
import com.pelrono.core.security.SecurityPhraseDetectorState
import java.time.Instant

data class SecurityPhraseProtectionStatus(
    val configuration: SecurityPhraseConfiguration? = null,
    val detectorState: SecurityPhraseDetectorState = SecurityPhraseDetectorState.Idle,
    val microphonePermission: SecurityPermissionStatus = SecurityPermissionStatus.DENIED,
    val shouldListen: Boolean = false,
    val controlledTestStatus: String = "Teste não executado.",
    val controlledTestInProgress: Boolean = false,
    val lastRecognizerError: String = "Sem erro registrado",
    val restartCount: Int = 0,
    val lastDetectorState: String = "IDLE",
    val lastListeningAt: Instant? = null,
    val outsideListeningSince: Instant? = null,
    val outsideListeningDurationMillis: Long = 0L,
    val lastRestartReason: String = "Sem reinício registrado",
    val listeningRecoveryTimedOut: Boolean = false,
) {
    /**
     * Declared in the body, so it is left out of equals, hashCode and toString, recomputed by
     * copy, and null when there is no configuration or phrase.
     */
    val maskedPhrase: String? = configuration?.phrase?.let(::maskPhrase)
}
