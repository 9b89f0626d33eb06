package com.pelrono.core.security

/**
 * StartEmergencySession always stores a new session as STARTING.
 */
enum class EmergencySessionStatus {
    STARTING,
    ACTIVE,
    FINISHING,
    FINISHED,
    FAILED,
}
