/*
 * Declares a non-abstract subclass with no members of its own, so all its behaviour comes from
 * RemoteSignatureAccountResource.
 */
package seltato;

public class RemoteSignatureAccountBase extends RemoteSignatureAccountResource
{
}
