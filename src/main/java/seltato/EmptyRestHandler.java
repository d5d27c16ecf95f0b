package seltato;

/**
 * Dummy subclass that implements nothing.
 */
public class EmptyRestHandler extends ServerSessionResource
{
}
