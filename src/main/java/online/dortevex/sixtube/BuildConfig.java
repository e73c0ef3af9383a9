package online.dortevex.sixtube;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "online.dortevex.sixtube";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 8;
    public static final String VERSION_NAME = "0.2.2-beta";
}
