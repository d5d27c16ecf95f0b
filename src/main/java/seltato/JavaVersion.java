package seltato;

/**
 * The version of the running Java.
 */
public final class JavaVersion {

    private JavaVersion() {
    }

    /**
     * The major version: 8 for "1.8.0_292", 11 for "11.0.2", 17 for "17".
     */
    public static int getMajorVersion() {
        // The first number of the version string, e.g. 17 for "17.0.2".
        return Runtime.version().feature();
    }
}
