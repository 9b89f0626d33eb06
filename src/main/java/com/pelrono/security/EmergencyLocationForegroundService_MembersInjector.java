package com.pelrono.security;

import dagger.MembersInjector;
import dagger.internal.Provider;

/**
 * Sets fields on a service that already exists instead of constructing one.
 */
public final class EmergencyLocationForegroundService_MembersInjector implements MembersInjector<EmergencyLocationForegroundService> {
  private final Provider<EmergencySessionCoordinator> coordinatorProvider;

  private EmergencyLocationForegroundService_MembersInjector(
      Provider<EmergencySessionCoordinator> coordinatorProvider) {
    this.coordinatorProvider = coordinatorProvider;
  }

  @Override
  public void injectMembers(EmergencyLocationForegroundService instance) {
    // The coordinator is fetched from the provider at each injection, so its sharing follows the
    // provider's scope.
    injectCoordinator(instance, coordinatorProvider.get());
  }

  public static MembersInjector<EmergencyLocationForegroundService> create(
      Provider<EmergencySessionCoordinator> coordinatorProvider) {
    return new EmergencyLocationForegroundService_MembersInjector(coordinatorProvider);
  }

  /**
   * Assigns the field directly, so coordinator must stay non-private in the service. Callable
   * without an injector instance.
   */
  public static void injectCoordinator(EmergencyLocationForegroundService instance,
      EmergencySessionCoordinator coordinator) {
    instance.coordinator = coordinator;
  }
}
