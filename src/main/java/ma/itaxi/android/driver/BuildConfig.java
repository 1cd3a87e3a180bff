package ma.itaxi.android.driver;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ma.itaxi.android.driver";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "itaxi";
  public static final int VERSION_CODE = 49;
  public static final String VERSION_NAME = "49";
}
