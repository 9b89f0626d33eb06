/*
 * Kinds of ride action that a RideEvent can record.
 */
package com.pelrono.core.ride

enum class RideEventType {
    RIDE_CREATED,
    RIDE_CONFIRMED,
    RIDE_STARTED,
    RIDE_FINISHED,
    RIDE_CANCELLED,
}
