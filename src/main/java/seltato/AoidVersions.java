/*
 * Pairs an AOID string with its version IDs; a null array means all versions.
 */
package seltato;

public class AoidVersions {

    /* Fields */
    private String aoid;
    private String[] versionIds;

    /* Methods */
    public AoidVersions(String aoid, String[] versionIds) {
        this.aoid = aoid;
        this.versionIds = versionIds;
    }
}
