package com.pelrono.security;

import dagger.MembersInjector;
import dagger.internal.Provider;

/**
 * Sets the monitor on a service that already exists instead of constructing one.
 */
public final class SecurityPhraseForegroundService_MembersInjector implements MembersInjector<SecurityPhraseForegroundService> {
  private final Provider<SecurityPhraseMonitor> monitorProvider;

  private SecurityPhraseForegroundService_MembersInjector(
      Provider<SecurityPhraseMonitor> monitorProvider) {
    this.monitorProvider = monitorProvider;
  }

  @Override
  public void injectMembers(SecurityPhraseForegroundService instance) {
    // The monitor is resolved on each call, so whether it is shared depends on the provider's
    // scope.
    injectMonitor(instance, monitorProvider.get());
  }

  public static MembersInjector<SecurityPhraseForegroundService> create(
      Provider<SecurityPhraseMonitor> monitorProvider) {
    return new SecurityPhraseForegroundService_MembersInjector(monitorProvider);
  }

  /**
   * Assigns the field directly, so monitor must stay non-private in the service.
   */
  public static void injectMonitor(SecurityPhraseForegroundService instance,
      SecurityPhraseMonitor monitor) {
    instance.monitor = monitor;
  }
}
