/*
 * Scope choices for a collector query: one entry, group, directory or all.
 */
package seltato;

public enum ContactDirEntryCollectorMode {
    ENTRY, GROUP, DIRECTORY, ALL
}
