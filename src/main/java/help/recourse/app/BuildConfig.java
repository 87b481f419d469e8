package help.recourse.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "help.recourse.app";

  public static final String BACKEND_URL = "https://api.service.example";

  public static final String BUILD_TYPE = "release";

  public static final String GOOGLE_ANDROID_CLIENT_ID = "GOOGLE_ANDROID_CLIENT_ID_PLACEHOLDER";

  public static final String GOOGLE_WEB_CLIENT_ID = "GOOGLE_WEB_CLIENT_ID_PLACEHOLDER";

  public static final String INVITE_URL = "https://view.service.example/invite";

  public static final String RELAY_URL = "https://relay.service.example/";

  public static final int VERSION_CODE = 76;

  public static final String VERSION_NAME = "0.76alpha";
}
