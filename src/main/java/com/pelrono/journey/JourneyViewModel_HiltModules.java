package com.pelrono.journey;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class JourneyViewModel_HiltModules {
  private JourneyViewModel_HiltModules() {
  }

  /**
   * Puts JourneyViewModel's class key into a map with the value true.
   */
  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(JourneyViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds JourneyViewModel into the ViewModel map under the same lazy class key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(JourneyViewModel.class)
    public abstract ViewModel binds(JourneyViewModel vm);
  }
}
