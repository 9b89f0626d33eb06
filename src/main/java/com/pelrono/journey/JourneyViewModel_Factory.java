package com.pelrono.journey;

import com.pelrono.core.ride.RideRepository;
import com.pelrono.security.EmergencyLocationServiceController;
import com.pelrono.security.EmergencySessionCoordinator;
import com.pelrono.security.JourneyRecordingServiceController;
import com.pelrono.security.SecurityCoordinator;
import com.pelrono.security.SecurityPhraseMonitor;
import com.pelrono.security.SecurityPhraseServiceController;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Builds a JourneyViewModel from eight providers. Each provider is queried anew on every get(), so
 * whether a dependency is shared depends on that provider's scope.
 */
public final class JourneyViewModel_Factory implements Factory<JourneyViewModel> {
  private final Provider<JourneyOrchestrator> orchestratorProvider;

  private final Provider<SecurityCoordinator> securityCoordinatorProvider;

  private final Provider<SecurityPhraseMonitor> securityPhraseMonitorProvider;

  private final Provider<SecurityPhraseServiceController> securityPhraseServiceControllerProvider;

  private final Provider<EmergencySessionCoordinator> emergencySessionCoordinatorProvider;

  private final Provider<EmergencyLocationServiceController> emergencyLocationServiceControllerProvider;

  private final Provider<JourneyRecordingServiceController> journeyRecordingServiceControllerProvider;

  private final Provider<RideRepository> rideRepositoryProvider;

  /**
   * Private, so instances come only through create(). The parameter order must stay the same as in
   * create() and newInstance().
   */
  private JourneyViewModel_Factory(Provider<JourneyOrchestrator> orchestratorProvider,
      Provider<SecurityCoordinator> securityCoordinatorProvider,
      Provider<SecurityPhraseMonitor> securityPhraseMonitorProvider,
      Provider<SecurityPhraseServiceController> securityPhraseServiceControllerProvider,
      Provider<EmergencySessionCoordinator> emergencySessionCoordinatorProvider,
      Provider<EmergencyLocationServiceController> emergencyLocationServiceControllerProvider,
      Provider<JourneyRecordingServiceController> journeyRecordingServiceControllerProvider,
      Provider<RideRepository> rideRepositoryProvider) {
    this.orchestratorProvider = orchestratorProvider;
    this.securityCoordinatorProvider = securityCoordinatorProvider;
    this.securityPhraseMonitorProvider = securityPhraseMonitorProvider;
    this.securityPhraseServiceControllerProvider = securityPhraseServiceControllerProvider;
    this.emergencySessionCoordinatorProvider = emergencySessionCoordinatorProvider;
    this.emergencyLocationServiceControllerProvider = emergencyLocationServiceControllerProvider;
    this.journeyRecordingServiceControllerProvider = journeyRecordingServiceControllerProvider;
    this.rideRepositoryProvider = rideRepositoryProvider;
  }

  @Override
  public JourneyViewModel get() {
    // Dependencies are resolved in constructor-parameter order on every call, and a new view model
    // is always returned.
    return newInstance(orchestratorProvider.get(), securityCoordinatorProvider.get(), securityPhraseMonitorProvider.get(), securityPhraseServiceControllerProvider.get(), emergencySessionCoordinatorProvider.get(), emergencyLocationServiceControllerProvider.get(), journeyRecordingServiceControllerProvider.get(), rideRepositoryProvider.get());
  }

  /**
   * Only stores the providers and resolves none of them, so no dependency is built until get() is
   * called.
   */
  public static JourneyViewModel_Factory create(
      Provider<JourneyOrchestrator> orchestratorProvider,
      Provider<SecurityCoordinator> securityCoordinatorProvider,
      Provider<SecurityPhraseMonitor> securityPhraseMonitorProvider,
      Provider<SecurityPhraseServiceController> securityPhraseServiceControllerProvider,
      Provider<EmergencySessionCoordinator> emergencySessionCoordinatorProvider,
      Provider<EmergencyLocationServiceController> emergencyLocationServiceControllerProvider,
      Provider<JourneyRecordingServiceController> journeyRecordingServiceControllerProvider,
      Provider<RideRepository> rideRepositoryProvider) {
    return new JourneyViewModel_Factory(orchestratorProvider, securityCoordinatorProvider, securityPhraseMonitorProvider, securityPhraseServiceControllerProvider, emergencySessionCoordinatorProvider, emergencyLocationServiceControllerProvider, journeyRecordingServiceControllerProvider, rideRepositoryProvider);
  }

  /**
   * Builds the view model from ready instances without touching any provider. The argument order
   * matches the JourneyViewModel constructor.
   */
  public static JourneyViewModel newInstance(JourneyOrchestrator orchestrator,
      SecurityCoordinator securityCoordinator, SecurityPhraseMonitor securityPhraseMonitor,
      SecurityPhraseServiceController securityPhraseServiceController,
      EmergencySessionCoordinator emergencySessionCoordinator,
      EmergencyLocationServiceController emergencyLocationServiceController,
      JourneyRecordingServiceController journeyRecordingServiceController,
      RideRepository rideRepository) {
    return new JourneyViewModel(orchestrator, securityCoordinator, securityPhraseMonitor, securityPhraseServiceController, emergencySessionCoordinator, emergencyLocationServiceController, journeyRecordingServiceController, rideRepository);
  }
}
