/*
 * Outcome of the command, recorded on each JourneyEvent.
 */
package com.pelrono.core.journey

enum class JourneyEventResult {
    SUCCESS,
    REJECTED,
    FAILURE,
}
