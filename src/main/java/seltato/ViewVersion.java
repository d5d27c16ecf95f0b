/*
 * Lists the document view kinds; defaultVersion returns V1.
 */
package seltato;

public enum ViewVersion {
    PREVIEW,
    V1;

    public static ViewVersion defaultVersion() {
        return V1;
    }
}
