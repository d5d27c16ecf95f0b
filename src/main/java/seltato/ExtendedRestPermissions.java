/*
 * Marker interface that adds no members to RestPermissions.
 */
package seltato;

public interface ExtendedRestPermissions extends RestPermissions {
}
