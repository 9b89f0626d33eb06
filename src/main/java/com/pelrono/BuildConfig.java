package com.pelrono;

/**
 * Stands in for the build-generated BuildConfig of a debug build; DEBUG is the only member read.
 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
}
