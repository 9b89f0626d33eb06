/*
 * Stages a build can be in; AppBuildInfo treats only RELEASABLE as releasable.
 */
package com.pelrono.core.build

enum class BuildStage {
    INTERNAL_DEVELOPMENT,
    INTERNAL_VALIDATION,
    RELEASABLE,
}
