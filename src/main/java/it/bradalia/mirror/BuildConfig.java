package it.bradalia.mirror;

/**
 * Costanti di build dell'app.
 */
@SuppressWarnings("all")
public final class BuildConfig {
    public static final String APPLICATION_ID = "it.bradalia.mirror";
    public static final String VERSION_NAME    = "1.25.0";
    /** versionCode numerico = major*10000 + minor*100 + patch */
    public static final int    VERSION_CODE    = 12500;
    /** Data e ora di compilazione dell'APK. */
    public static final String COMPILATA_IL    = "09/11/2026 20:28";

    public static final String BUILD_TYPE     = "release";
    public static final boolean DEBUG         = false;
}
