package com.mitador.spectre.companion;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mitador.spectre.companion";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.4.4-0";
  public static final int VERSION_CODE = 541081600;
  public static final String GIT_HASH = "b5465ecf2965";
}
