/*
 * Lists the requests JourneyStateMachine.transition accepts, each handled by its own branch there.
 */
package com.pelrono.journey

enum class JourneyTransition {
    START,
    COMPLETE_PREPARATION,
    PAUSE,
    RESUME,
    REQUEST_END,
    COMPLETE_END,
    TRIGGER_EMERGENCY,
    RESOLVE_EMERGENCY,
    CREATE_RIDE,
    CONFIRM_RIDE,
    START_RIDE,
    FINISH_RIDE,
    CANCEL_RIDE,
}
