package seltato;

/**
 * The registree of the session cache that holds the workflow contexts shown in the menu of the
 * dashboard (see {@link OutdatingCache}).
 */
public final class ContextMenuCache {

    /**
     * The class is used only as a name and is not instantiated.
     */
    private ContextMenuCache() {
    }
}
