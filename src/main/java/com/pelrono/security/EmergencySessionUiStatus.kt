/*
 * UI snapshot: the current session, null when there is none, and the tracker state as text.
 */
package com.pelrono.security

import com.pelrono.core.security.EmergencySession

data class EmergencySessionUiStatus(
    val session: EmergencySession? = null,
    val locationTrackerState: String = "Idle",
)
