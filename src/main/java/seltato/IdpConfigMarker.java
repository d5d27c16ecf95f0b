package seltato;

/**
 * Marker interface for the ID PROVIDER configuration implementation. {@link DefaultIdpConfigMarker}
 * is the default implementation.
 *
 */
public interface IdpConfigMarker
{
}
