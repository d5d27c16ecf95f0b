package seltato;

/**
 * Marks a REST resource that may be called without a logged-in session, for example to lock a
 * SecSign ID from a link in a mail.
 */
public interface PublicResource {
}
