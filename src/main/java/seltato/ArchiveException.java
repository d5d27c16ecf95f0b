package seltato;

/**
 * This type extends SeltaToRequestHandler rather than Throwable, so it cannot be thrown or caught.
 */
public class ArchiveException extends SeltaToRequestHandler
{
}
