/*
 * Wraps a build stage and flags whether it is the releasable one.
 */
package com.pelrono.core.build

data class AppBuildInfo(
    val stage: BuildStage,
) {
    val isReleasable: Boolean = stage == BuildStage.RELEASABLE
}
