package seltato;

/**
 * Marks the request handlers of the login and sign-up pages. Their HTML pages are rendered by the
 * login router, whether or not the request has a logged in session.
 */
public interface ProtectedPageHandler {
}
