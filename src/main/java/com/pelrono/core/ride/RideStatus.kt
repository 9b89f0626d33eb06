/*
 * Ride lifecycle states, each with a Portuguese display label.
 */
package com.pelrono.core.ride

enum class RideStatus(val displayName: String) {
    CREATED("Criada"),
    STARTED("Iniciada"),
    FINISHED("Finalizada"),
    CANCELLED("Cancelada"),
}
