package seltato;

/**
 * Features of the SecSign ID resource that depend on the four-eyes configuration of the organisation.
 * SHADOWS: changes of the SecSign ID status wait as shadows until a second admin confirms them.
 */
public enum Feature {
    SHADOWS(RestPermissions.secSignIdStatusMethods);

    /**
     * The array is stored and returned without a copy, so a change made through the getter also
     * changes RestPermissions.secSignIdStatusMethods.
     */
    private final String[] dataProcessNames;

    Feature(String[] dataProcessNames) {
        this.dataProcessNames = dataProcessNames;
    }

    /** The data processes whose four-eyes configuration switches the feature on. */
    public String[] getDataProcessNames() {
        return dataProcessNames;
    }
}
