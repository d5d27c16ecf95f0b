package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedList;

public class FidoU2fAttestation extends AttestationFormat {

    @Override
    public RegistrationOptions verify(AttestationStatement attStmt, AuthenticatorData authData, BinaryData clientDataHash, boolean allowInsecureHashAlgs) throws ParseException, IOException {
	Logger.logVerbose("Verifying Attestation Statement with fido-u2f format and Basic Attestation Type");

	RegistrationOptions options = new RegistrationOptions();

	// set default values
	options.setAttestationType(AttestationConveyance2.BASIC);
	options.setExcludeCredentials(new LinkedList<>());

	// 2. Let attCert be the first element of x5c. Let certificate public key be the public key conveyed by attCert.
	X509CertImpl attestnCert = new X509CertImpl(attStmt.getX5c().get(0).getBytes());
	options.getExcludeCredentials().add(attStmt.getX5c().get(0).getBytes());

	// 4. Convert the COSE_KEY formatted credentialPublicKey to CTAP1/U2F public Key format
	byte[] rpIdHash = authData.getRpIdHash().getBytes();
	byte[] credentialId = authData.getCredentialId().getBytes();
	byte[] publicKeyU2f = new byte[65];
	byte[] xCoordinate = ((byte[]) authData.getPublicKey().get(CborDecoder.X_COORDINATE_KEY));
	byte[] yCoordinate = ((byte[]) authData.getPublicKey().get(CborDecoder.Y_COORDINATE_KEY));
	if (xCoordinate.length!=32 || yCoordinate.length!=32)
	    throw new IllegalArgumentException("Xpos or Ypos in public key is not 32 bytes long");
	publicKeyU2f[0]=0x04;
	System.arraycopy(xCoordinate, 0, publicKeyU2f, 1, xCoordinate.length);
	System.arraycopy(yCoordinate, 0, publicKeyU2f, 1+xCoordinate.length, yCoordinate.length);

	// 5. Let verificationData be the concatenation of (0x00 || rpIdHash || clientDataHash || credentialId || publicKeyU2F).
	byte[] signedData = new byte[1+rpIdHash.length+clientDataHash.length()+credentialId.length+publicKeyU2f.length];
	System.arraycopy(rpIdHash, 0, signedData, 1, rpIdHash.length);
	System.arraycopy(clientDataHash.getBytes(), 0, signedData, 1+rpIdHash.length, clientDataHash.length());
	System.arraycopy(credentialId, 0, signedData, 1+rpIdHash.length+clientDataHash.length(), credentialId.length);
	System.arraycopy(publicKeyU2f, 0, signedData, 1+rpIdHash.length+clientDataHash.length()+credentialId.length, publicKeyU2f.length);

	// 6. Let certificate public key be the public key conveyed by attCert. Let sig be the value of attStmt’s sig field. 
	// Verify the sig using verificationData and certificate public key.
	Digest sha256 = new Sha256Digest();
	sha256.update(signedData);
	byte[] hash = sha256.digest();
	byte[] sig = attStmt.getSig().getBytes();
	EcContentSigner ecKey = attestnCert.getEcPublicKey();
	EcSignatureVerifier verifier = new EcSignatureVerifier(ecKey.getDomainParameters());
	Asn1Sequence asn1Sequence1 = (Asn1Sequence)Asn1Parser.parse(sig);
	boolean verified = verifier.verify(asn1Sequence1, hash, ecKey);
	if (!verified)
	    throw new IllegalArgumentException("Can't verify attStmt because the sig "+HexUtil.toHexString(sig)+" doesn't match the expected hash "+HexUtil.toHexString(hash));

	// 7. If successful, return attestation type Basic with the attestation trust path set to x5c.
	// .... already done

	// set some more fields of the options variable
	options.setRequireResidentKey(true);
	options.setOrganization(attestnCert.getSubject().getOrganization());
	options.setOrganizationalUnit(attestnCert.getSubject().getOrganizationalUnit());
	options.setCommonName(attestnCert.getSubject().getCommonName());

	// the AAGUID must consist of zeros only
	byte[] zerosAaguid = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	if (!authData.getAaguid().equals(new BinaryData(zerosAaguid)))
	    throw new IllegalArgumentException("Can't verify attStmt because the AAGUID should be just 0x00 but it's "+HexUtil.toHex(authData.getAaguid().getBytes()));

	return options;
    }

}
