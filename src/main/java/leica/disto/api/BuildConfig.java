package leica.disto.api;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "leica.disto.api";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "syvara";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
}
