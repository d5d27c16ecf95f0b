package seltato;

/**
 * The home directory of the user running the program.
 */
public final class UserDirectory {

    private UserDirectory() {
    }

    /**
     * @return the user's home directory ("user.home"), or the working directory if none is set
     */
    public static String getHomeDirectory() {
        String home = System.getProperty("user.home");
        // An empty "user.home" counts as unset.
        return (null == home || home.isEmpty()) ? System.getProperty("user.dir") : home;
    }
}
