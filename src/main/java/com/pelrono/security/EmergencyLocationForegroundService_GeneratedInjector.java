package com.pelrono.security;

/**
 * The component implements this to fill in the service's fields.
 */
public interface EmergencyLocationForegroundService_GeneratedInjector {
  void injectEmergencyLocationForegroundService(EmergencyLocationForegroundService service);
}
