package com.pelrono.security;

/**
 * The component implements this to fill in the service's fields.
 */
public interface SecurityPhraseForegroundService_GeneratedInjector {
  void injectSecurityPhraseForegroundService(SecurityPhraseForegroundService service);
}
