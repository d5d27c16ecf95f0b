package seltato;

/**
 * Common type for signme operations 
 * that are connected with registering
 * and verifying a person's identity.
 */
public interface SignMeIdentity {

}
