package seltato;

/**
 * Marks the request handlers of the login and sign-up pages: they need no logged in user, and
 * their HTML pages are rendered by the login router, whether or not the request has a session.
 */
public interface ProtectedPageHandler {
}
