package dk.dramero.clanstvo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dk.dramero.clanstvo";
  public static final String BUILD_TYPE = "release";
  public static final String BASE_URL = "https://members.example/clanstvo/";
  public static final String UPDATE_URL = "https://github.com/example-user/example-app/releases/latest/download/version.json";
  public static final int VERSION_CODE = 109;
  public static final String VERSION_NAME = "2.0.9";
}
