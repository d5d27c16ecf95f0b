package welroren.user.bo;

/**
 * Who may see a field of an ID profile (and the profile itself): everyone, the user's contacts or
 * only the user. The profile stores the code of the visibility type.
 */
public final class VisibilityType {

    /**
     * Compare these with equals, since the constants are Long objects.
     */
    public static final Long PUBLIC = Long.valueOf(1L);

    public static final Long CONTACTS = Long.valueOf(2L);

    public static final Long PRIVATE = Long.valueOf(3L);

    private VisibilityType() {
    }
}
