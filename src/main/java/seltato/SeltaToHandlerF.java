package seltato;

/**
 * Declares no members of its own, so it behaves exactly like SeltaToRequestHandler.
 */
public class SeltaToHandlerF extends SeltaToRequestHandler
{

}
