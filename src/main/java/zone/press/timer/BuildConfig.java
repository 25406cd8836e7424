package zone.press.timer;

/**
 * Compile-time build constants.
 */
public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String APPLICATION_ID = "zone.press.timer.dev";

    public static final String BUILD_TYPE = "debug";

    public static final String VERSION_NAME = "0.7.0-preview";
    public static final int VERSION_CODE = 7;
}
