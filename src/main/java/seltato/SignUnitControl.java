package seltato;

/**
 * What the user's side of a running batch signature may do with the sign unit: cancel it, or
 * pick the certificate when the card offers several.
 */
public interface SignUnitControl {

    void cancelSigning();

    /**
     * Gives the certificate to use when the card offers more than one.
     */
    void setRemoteCertChoice(RemoteCertChoice remoteCertChoice);
}
