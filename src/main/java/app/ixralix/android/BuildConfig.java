package app.ixralix.android;

public final class BuildConfig {
  public static final String APP_VARIANT = "stage";

  public static final String BUILD_ID = "20261118-1708-1e25948";

  public static final String BUILD_TIME = "2026-11-18 17:08:54 +01:00";

  public static final String BUILD_TYPE = "debug";

  public static final String DEEP_LINK_SCHEME = "ixralix-stage";

  public static final String IXRALIX_BASE_URL = "https://stage-web.example";

  public static final String APPLICATION_ID = "app.ixralix.android.stage";

  public static final int VERSION_CODE = 13;

  public static final String FLAVOR = "stage";
  public static final String VERSION_NAME = "0.4.4-stage";

  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
