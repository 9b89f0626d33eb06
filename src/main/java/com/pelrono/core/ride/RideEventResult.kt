/*
 * Outcome stored on each ride event: success, rejection or failure.
 */
package com.pelrono.core.ride

enum class RideEventResult {
    SUCCESS,
    REJECTED,
    FAILURE,
}
