/*
 * Kinds of JourneyEvent, covering the journey lifecycle, emergencies, rides, rejected commands and
 * failed recovery.
 */
package com.pelrono.core.journey

enum class JourneyEventType {
    JOURNEY_STARTED,
    JOURNEY_BECAME_AVAILABLE,
    JOURNEY_PAUSED,
    JOURNEY_RESUMED,
    JOURNEY_END_REQUESTED,
    JOURNEY_ENDED,
    JOURNEY_RECOVERED,
    EMERGENCY_TRIGGERED,
    EMERGENCY_RESOLVED,
    RIDE_CREATED,
    RIDE_CONFIRMED,
    RIDE_STARTED,
    RIDE_FINISHED,
    RIDE_CANCELLED,
    COMMAND_REJECTED,
    JOURNEY_RECOVERY_FAILED,
}
