package seltato;

/**
 * A set of SecSignID API permissions.
 */
public abstract class SecSignIdApiTask extends DefaultUserGroup {
    /**
     * Shared by all subclasses. final fixes the reference but not the array entries.
     */
    protected final static String[] requiredMethods = new String[] {
        "welroren.secsignid.rest.v1.SecSignId.getUserList",
        "welroren.secsignid.rest.v1.SecSignId.getUserDetails",
    };

    /**
     * Constructor.
     *
     * @param methods The methods passed on to the user group.
     */
    SecSignIdApiTask(String name, String uuid, String methodGroup, String... methods) {
        // Package-private, so only classes in seltato can extend this type.
        super(name, uuid, methodGroup, methods);
    }
}
