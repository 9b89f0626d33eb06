package com.pelrono.journey;

public final class JourneyViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal JourneyViewModel's fully qualified name, because the lazy map key is matched by
   * this string.
   */
  public static String lazyClassKeyName = "com.pelrono.journey.JourneyViewModel";

  static JourneyViewModel keepFieldType;
}
