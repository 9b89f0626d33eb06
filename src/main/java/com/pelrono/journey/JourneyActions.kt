/*
 * Groups the callbacks that a journey interface invokes into one immutable value, covering the
 * journey lifecycle, contact and security phrase editing, permission and settings requests,
 * emergency confirmation and resolution, and ride creation through to finish or cancel.
 */
package com.pelrono.journey

/**
 * As a data class, equality compares each lambda by its own equals, which for lambdas is usually
 * identity, so rebuilding instances with fresh lambdas generally yields unequal values; the String
 * callbacks receive edited text.
 */
data class JourneyActions(
    val onStart: () -> Unit,
    val onCompletePreparation: () -> Unit,
    val onPause: () -> Unit,
    val onResume: () -> Unit,
    val onEnd: () -> Unit,
    val onRefreshSecurity: () -> Unit,
    val onContactNameChanged: (String) -> Unit,
    val onContactPhoneChanged: (String) -> Unit,
    val onSaveContact: () -> Unit,
    val onSecurityPhraseChanged: (String) -> Unit,
    val onSaveSecurityPhrase: () -> Unit,
    val onTestSecurityPhrase: () -> Unit,
    val onRequestNotificationPermission: () -> Unit,
    val onRequestMicrophonePermission: () -> Unit,
    val onRequestLocationPermission: () -> Unit,
    val onOpenNotificationSettings: () -> Unit,
    val onOpenLocationSettings: () -> Unit,
    val onShareEmergencyLink: () -> Unit,
    val onStartEmergencyConfirmation: () -> Unit,
    val onCancelEmergencyConfirmation: () -> Unit,
    val onConfirmEmergency: () -> Unit,
    val onResolveEmergency: () -> Unit,
    val onRideOriginChanged: (String) -> Unit,
    val onRideDestinationChanged: (String) -> Unit,
    val onRideGrossValueChanged: (String) -> Unit,
    val onRideNotesChanged: (String) -> Unit,
    val onCreateRide: () -> Unit,
    val onConfirmRide: () -> Unit,
    val onStartRide: () -> Unit,
    val onFinishRide: () -> Unit,
    val onCancelRide: () -> Unit,
)
