package com.pelvatix.unifiedlogger;

public final class BuildConfig {
  public static final String buildType = "release";
  public static final String flavor = "production";
  public static final String libraryPackageName = "com.pelvatix.unifiedlogger";
  public static final String authUrl = "https://auth.logger.example/";
  public static final String apiUrl = "https://api.logger.example/prod/";
  public static final boolean debug = false;
}
