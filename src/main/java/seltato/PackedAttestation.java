package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;

public class PackedAttestation extends AttestationFormat {

    @Override
    public RegistrationOptions verify(AttestationStatement attStmt, AuthenticatorData authData, BinaryData clientDataHash, boolean allowInsecureHashAlgs) throws ParseException, IOException, CertException {

        // prepare signature tested data (authenticatorData || clientDataHash)
        byte[] rawAuthData = authData.getRawData().getBytes();
        byte[] rawClientDataHash = clientDataHash.getBytes();
        byte[] attSigData = new byte[rawAuthData.length + rawClientDataHash.length];
        System.arraycopy(rawAuthData, 0, attSigData, 0, rawAuthData.length);
        System.arraycopy(rawClientDataHash, 0, attSigData, rawAuthData.length, rawClientDataHash.length);

        refuseInsecureHash(attStmt, allowInsecureHashAlgs);

        if (attStmt.getX5c() != null) {
            // Full Attestation
            Logger.logVerbose("Verifying Attestation Statement with packed format and Basic Attestation Type");

            RegistrationOptions options = new RegistrationOptions();

            // set default values
            options.setAttestationType(AttestationConveyance2.BASIC);
            options.setExcludeCredentials(new LinkedList<>());

            // 2. Verify that sig is a valid signature over the concatenation of authenticatorData and clientDataHash using the attestation public key in x5c with the algorithm specified in alg
            X509CertImpl attestnCert = new X509CertImpl(attStmt.getX5c().get(0).getBytes());
            options.getExcludeCredentials().add(attStmt.getX5c().get(0).getBytes());
            X509CertImpl[] attestnCas = null;
            if (attStmt.getX5c().size() > 1) {
                attestnCas = new X509CertImpl[attStmt.getX5c().size() - 1];
                for (int i = 1; i < attStmt.getX5c().size(); i++) {
                    attestnCas[i-1] = new X509CertImpl(attStmt.getX5c().get(i).getBytes());
                    options.getExcludeCredentials().add(attStmt.getX5c().get(i).getBytes());
                }
            }
            byte[] sig = attStmt.getSig().getBytes();
            if (!CborDecoder.verifySignature(CoseAlgorithm.fromValue((int) attStmt.getAlg()), attestnCert.getEcPublicKey(), attestnCert.getRsaModulus(), attestnCert.getPublicExponent(), attSigData, sig))
                throw new IllegalArgumentException("Can't verify attStmt because the signature doesn't match the expected hash");

	    // set some more fields of the options variable
	    options.setRequireResidentKey(true);

            // 3. Verify that attestnCert meets the requirements in § 8.2.1 Packed attestation statement certificate requirements.
            if (attestnCert.getVersion() != 2)
                throw new IllegalArgumentException("Can't verify attStmt because the version of the attestnCert is not 2 (v3) but " + attestnCert.getVersion());
            if (!attestnCert.getSubject().getOrganizationalUnit().equals("Authenticator Attestation"))
                throw new IllegalArgumentException("Can't verify attStmt because the Subject-OU of the attestnCert is not 'Authenticator Attestation' but " + attestnCert.getSubject().getOrganizationalUnit());

	    // set some more fields of the options variable
	    options.setOrganization(attestnCert.getSubject().getOrganization());
	    options.setOrganizationalUnit(attestnCert.getSubject().getOrganizationalUnit());
	    options.setCommonName(attestnCert.getSubject().getCommonName());

            // the Basic Constraints extension MUST have the CA component set to false
            BasicConstraints extBasicConstraints = (BasicConstraints) attestnCert.getExtensions(Asn1ObjectId.of(Asn1ObjectId.BASIC_CONSTRAINTS_OID))[0];
            if (extBasicConstraints.getCa())
                throw new IllegalArgumentException("Can't verify attStmt because the cert extension basic constraint sets CA to true");

            // If the related attestnCert contains an extension with OID 1.3.6.1.4.1.45724.1.1.4 (id-fido-gen-ce-aaguid) verify that the value of this extension matches the aaguid in authenticatorData.
            CertificateExtension[] exts = attestnCert.getExtensions(Asn1ObjectId.fromString("1.3.6.1.4.1.45724.1.1.4"));
            if (exts != null && exts.length == 1) {
                // the cert extension id-fido-gen-ce-aaguid MUST NOT be marked critical
                if (exts[0].isCritical())
                    throw new IllegalArgumentException("Can't verify attStmt because the cert extension 1.3.6.1.4.1.45724.1.1.4 (id-fido-gen-ce-aaguid) is critical");

                // get aaguid from cert extension
                byte[] certAaguid = new byte[authData.getAaguid().length()];
                System.arraycopy(exts[0].getExtensionValue(), exts[0].getExtensionValue().length - certAaguid.length, certAaguid, 0, certAaguid.length);
                if (!new BinaryData(certAaguid).equals(authData.getAaguid()))
                    throw new IllegalArgumentException("Can't verify attStmt because the cert extension 1.3.6.1.4.1.45724.1.1.4 (id-fido-gen-ce-aaguid) doesn't have a value equal to the AAGUID. AAGUID:" + HexUtil.toHexString(authData.getAaguid().getBytes()) + " ExtAAGUID:" + HexUtil.toHexString(certAaguid));
            }

            // 4. If successful, return attestation type Basic and attestation trust path x5c.
            // .... already done by option variable

            if (new Date().after(attestnCert.getNotAfter()))
                throw new IllegalArgumentException("FIDO Packed Attestation cert chain is not valid: attestnCert has a validNotAfter date of " + attestnCert.getNotAfter());
            if (new Date().before(attestnCert.getNotBefore()))
                throw new IllegalArgumentException("FIDO Packed Attestation cert chain is not valid: attestnCert has a validNotBefore date of " + attestnCert.getNotBefore());

            // last (optional) step: check if the given cert chain is valid
            if (options.getExcludeCredentials().size() > 1) {
                X509CertImpl[] certs = new X509CertImpl[options.getExcludeCredentials().size()];
                for (int i = 0; i < options.getExcludeCredentials().size(); i++) {
                    certs[i] = new X509CertImpl(options.getExcludeCredentials().get(i));
                    if (new Date().after(certs[i].getNotAfter()))
                        throw new IllegalArgumentException("FIDO Packed Attestation cert chain is not valid: certs[" + i + "] has a validNotAfter date of " + certs[i].getNotAfter());
                }
                for (int i = 0; i < (certs.length - 1); i++)
                    if (!certs[i].verify(certs[i + 1])) {
                        Logger.logError("FIDO Packed Attestation cert chain is not valid. Cert=" + certs[i] + " Issuer=" + certs[i + 1]);
                        throw new IllegalArgumentException("FIDO Packed Attestation cert chain is not valid: " + i + " is not signed by " + (i + 1));
                    }
            }

            return options;

        } else {
            // Self Attestation
            Logger.logVerbose("Verifying Attestation Statement with packed format and Self Attestation Type");

            RegistrationOptions options = new RegistrationOptions();

            // set default values
            options.setAttestationType(AttestationConveyance2.SELF);

            // 2. Verify that sig is a valid signature over the concatenation of authenticatorData and clientDataHash using the credential public key with alg.
	    if (!CborDecoder.verifySignature(authData.getPublicKey(), attSigData, attStmt.getSig().getBytes()))
		throw new IllegalArgumentException("Can't verify attStmt because the sig "+HexUtil.toHexString(attStmt.getSig().getBytes())+" doesn't match.");

	    // set some more fields of the options variable
	    options.setRequireResidentKey(true);

            // 3. If successful, return attestation type Self and an empty attestation trust path.
            // .... already done by option variable

            return options;
        }
    }

}
