package com.fennevik.speed;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
