package com.pelrono.journey;

public final class JourneyViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must equal JourneyViewModel's fully qualified name, because KeyModule's entry is looked up by
   * it.
   */
  public static String lazyClassKeyName = "com.pelrono.journey.JourneyViewModel";

  static JourneyViewModel keepFieldType;
}
