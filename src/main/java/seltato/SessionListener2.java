/*
 * An empty interface with no members, usable only as a marker type.
 */
package seltato;

public interface SessionListener2
{
}
