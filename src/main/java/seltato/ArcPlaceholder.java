package seltato;

/**
 * Adds nothing, so all behaviour comes from SeltaToRequestHandler.
 */
public class ArcPlaceholder extends SeltaToRequestHandler {
}
