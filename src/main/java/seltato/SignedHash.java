package seltato;

import java.io.Serializable;
import java.sql.Connection;

import welroren.mobile.bo.SecSignID;

/**
 * A hash in an authentication session, with the name of its hash algorithm and, once the user has
 * confirmed the session on the mobile device, the signature: the confirmation has a soft sign unit
 * of the user of the SecSign ID sign the hash.
 */
public class SignedHash implements Serializable, AuthSessionAction {

    private static final long serialVersionUID = 1L;

    /** Seconds the signature waits for a sign unit. */
    private static final int SIGN_WAIT_SECONDS = 60;

    private final byte[] hash;
    private final String algorithm;
    /**
     * Set by execute or setSignature; stays null until then.
     */
    private byte[] signature;

    /**
     * @param hash
     *            the hash value
     * @param algorithm
     *            the name of the hash algorithm, e.g. "SHA-256"
     */
    public SignedHash(byte[] hash, String algorithm) {
        // The array is kept as given, so later changes by the caller change this hash.
        this.hash = hash;
        this.algorithm = algorithm;
    }

    public byte[] getHash() {
        return hash;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * @return the signature over the hash, null until it has been signed
     */
    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    @Override
    public String getActionName() {
        return "Sign hash";
    }

    /**
     * Signs the hash with a soft sign unit of the user of the SecSign ID (a CMS signature).
     */
    @Override
    public void execute(SecSignID secSignId, AppContext appContext, AccountService accountService, Connection connection)
            throws CodedAuthException {
        try {
            SignJob job = new SignJob(hash, connection);
            SignUnit2 unit = appContext.getSoftSignManager().selectSoftSignUnit(secSignId.getUserIdId(), null,
                    secSignId.getOrgId(), null, null, connection);
            // Signs the one job with the selected unit, waiting up to SIGN_WAIT_SECONDS (60) for a
            // sign unit.
            appContext.getSignUnitManager().signDocuments(new SignJob[] { job }, unit, secSignId.getUserIdId(), null, null,
                    null, false, true, SIGN_WAIT_SECONDS, connection);
            // The suffix is taken when the job has one, else the whole signed data.
            signature = job.getSuffix() != null ? job.getSuffix() : job.getSignedData();
        } catch (SignException e) {
            // Any signing failure becomes code 500 naming the user, with the cause kept.
            throw new CodedAuthException("The hash cannot be signed for " + secSignId.getUserName() + ": " + e.getMessage(), 500, e);
        }
    }
}
