/*
 * Accepts a 'none' attestation statement without checking any signature. It returns options marked
 * NONE with no resident-key requirement, and throws IllegalArgumentException if the statement
 * carries a certificate chain or a signature.
 */
package seltato;

public class NoneAttestation extends AttestationFormat {

    @Override
    public RegistrationOptions verify(AttestationStatement attStmt, AuthenticatorData authData, BinaryData clientDataHash, boolean allowInsecureHashAlgs) {
	Logger.logVerbose("Skipping verification of Attestation Statement because format is 'None'");

	RegistrationOptions options = new RegistrationOptions();

	// set default values
	options.setAttestationType(AttestationConveyance2.NONE);
	options.setRequireResidentKey(false);

	// a 'none' attestation statement must contain neither a certificate nor a signature
	if (attStmt.getX5c()!=null || attStmt.getSig()!=null)
	    throw new IllegalArgumentException("Attestation Format is 'none' but the attestation statement contains a certificate and/or signature.");

	// Reached only when both x5c and sig are absent; no exclude list or subject fields are set.
	return options;
    }

}
