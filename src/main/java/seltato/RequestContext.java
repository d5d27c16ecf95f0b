package seltato;

/**
 * The context a request is handled in, as permission checks take it. The application context is
 * handed on as one.
 */
public interface RequestContext {
}
