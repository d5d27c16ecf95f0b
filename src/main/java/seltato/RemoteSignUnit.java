package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Date;

/**
 * A virtual sign unit representing the remote SecPKI server. 
 * A {@link SecPkiSealingClient} is used to do the sealing at the SecPKI.
 */
public class RemoteSignUnit extends CardSignUnit {

    /** 
	 * The instance to delegate the sealing to.
	 */
    private SecPkiSealingClient sealer;

    /**
     * Create a new remote sign unit.
     * @param sealer the {@link SecPkiSealingClient} instance to delegate the sealing to
     * @param signUnitFactory the factory instance of this sign unit
     */
    public RemoteSignUnit(SecPkiSealingClient sealer,
                          AbstractSignUnitFactory signUnitFactory)
    throws SignException
    {
      super(null, null, false, 1, 1L, "sign unit at remote SecPKI", null, false, -1, -1, false, false, false, true,
              true, true, null, null, null, signUnitFactory, null, null, null, null, null, null);
      // Set after super returns, so superclass code run during construction sees the sealer as
      // null.
      this.sealer = sealer;
    }
    

    /**
     * SHA-256 is used as the hash algorithm.
     */
    @Override
    public String getCardHashAlgorithm() throws SignException {
        return "SHA-256";
    }

    
    /**
     * RSA-PSS is always reported as supported, since there is no local card to ask.
     */
    @Override
    public boolean supportsRsaPss() throws SignException {
        return true;
    }

    /**
     * No attribute certificates are provided locally.
     */
    @Override
    protected AttributeCertificate[] getAttributeCerts(X509CertImpl paramCert) {
        // Returns a fresh empty array, never null.
        return new AttributeCertificate[0];
    }

    /**
     * Always false for remote units.
     */
    @Override
    protected boolean checkSignatureAllowed(Long requiredOfficeUserId, Connection callContext) throws SignException {
        // There is no local signing certificate whose issuer could be checked.
        return false;
    }

    /**
     * A remote sign unit has no card, so there is nothing to require.
     */
    @Override
    protected void requireCard() {
    }
    
    /**
     * Returns the sealing certificates of the SecPKI.
     */
    @Override
    protected X509CertImpl[] getCertsFromServer() throws SignException {
        return this.sealer.getSealingCertificates();
    }


    /**
     * Has the jobs sealed by the SecPKI. If this fails, the user is asked to log in once and sealing is retried.
     */
	@Override
	protected void signHashes(SignJob[] jobs, SealOptions sealOptions,
			String label, boolean useAlg256, RemoteCertChoice rem) throws SignException {

		Logger.logInfo("Will have the docouments signed by SecPKI.");
		// At most one login per call. The first failure triggers performLogin and a retry; the
		// second failure throws.
		boolean didLogin = false;
		while (true) {
			try {
				this.sealer.sealDocuments(jobs);
				break;
			} catch (Exception e) {
				Logger.logException(e);
				if (didLogin) {
					// Non-fatal, with the last sealing failure as its cause.
					throw new SignException(false, "Sealing at SecPKI failed after user login.", e);
				}
				Logger.logInfo("Opening SecPKI's authorization URL in the browser to let the user log in and get an access token.");
				didLogin = true;
				// An exception from performLogin is not caught here and leaves the method
				// directly.
				this.sealer.performLogin();
			}
		}
        return;
	}

    /**
     * Not implemented by this sign unit, since it uses
     * {@link #signHashes(SignJob[],SealOptions,String,boolean,RemoteCertChoice)} instead. 
     */
	@Override
	protected void createSignedData(SignJob job, SignJobPart signJobPart, ArchiveSignedData tsdo, byte[] signaturePolicy, byte[] sigPolSigVal, 
			         InputStream cmswrap, boolean useAlg256, Digest callback, boolean agesig, X509CertImpl signCert, X509CertImpl[] certPath, 
			         Date archiveTime, AttributeCertificate[] att, String policyAlgOid) 
	throws ParseException, SignException, IOException {
	}

}
