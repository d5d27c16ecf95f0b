package seltato;

/**
 * Marks an object that a request handler calls back while it serves a request.
 */
public interface RequestCallback {
}
