package seltato;

import java.math.BigInteger;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * Utility class to create a timestamp response and sign it. The signature is
 * produced with a provided software key in PKCS#12 format.
 */
public class TimestampSigner {

	/**
	 * Constructs a timestamp response referring to the hash of encoded and
	 * signs it using the uploaded software key.
	 * 
	 * @param encoded
	 *            The encoded data to timestamp.
	 * @param hash
	 *            The digest used to hash the data to timestamp.
	 * @param pkcs12SoftKey
	 *            - PKCS#12 content
	 * @param password
	 *            - password to use pkcs12 content
	 * @param con
	 *            The database connection used to load the software key.
	 * @return the encoded timestamp response together with its signature and
	 *         digest algorithms and the signing certificate
	 * @throws ErrorCodeException
	 *             If the PKCS#12 content cannot be used, or if the timestamp
	 *             cannot be created, signed or verified.
	 */
	public static TimestampResult signTimestamp(byte[] encoded, Digest hash,
	        byte[] pkcs12SoftKey, String password, Connection con) throws ErrorCodeException {
		TimeStampResponse2 t;
		if (null == pkcs12SoftKey) {
			throw new ErrorCodeException(
			        "No software key in PKCS#12 format to sign timestamps responses uploaded.",
			        400);
		}
		// An empty password is rejected as well as a null one. Both give status 400 before the key
		// is loaded.
		if ((null == password) || password.isEmpty()) {
			throw new ErrorCodeException(
			        "No password/PIN for the uploaded softkey to sign timestamps responses specified.",
			        400);
		}
		SoftSignManager sm = AppContext.getInstance().getSoftSignManager();
		SignUnit2 su;
		try {
			su = sm.uploadSoftSignUnit(pkcs12SoftKey, password, con);
		} catch (Exception ex) {
			throw new ErrorCodeException(
			        "Cannot use the soft key which has been uploaded to sign this timestamp with: "
			                + ex.getMessage(), 400, ex);
		}
		// The digest is computed over encoded here. The same Digest object is then passed on to
		// build the DigestInfo and to sign, so it determines the algorithm used throughout.
		hash.update(encoded);
		byte[] timestampedDataHash = hash.digest();
		X509CertImpl signCert;
		try {
			signCert = su.getSigningCert();
			t = new TimeStampResponse2(new Date(),
			        policyOf(signCert),
			        timestampedDataHash,
			        hash.getAlgorithmOid(),
			        true,
			        BigInteger.valueOf(System.currentTimeMillis()),
			        0,
			        null,
			        true,
			        signCert
			);
		} catch (Exception ex) {
			throw new ErrorCodeException("Cannot create the timestamp: "
			        + ex.getMessage(), 400, ex);
		}
		AlgorithmIdentifier signatureAlgId;
		AlgorithmIdentifier digestAlgId;
		byte[] encodedTsResponse; 
		try {
			byte[] encodedTst = t.getEncodedTstInfo();
			byte[] timestampData = RsaPadding.encodeDigestInfo(encodedTst, hash);
			byte[] signedTimestamp = 
			        su.signWithPin(encodedTst, timestampData, hash, true, false,
			                null, false);
			Logger.logTrace("Closing the sign unit " + su
			        + " since the timestamp has been signed.");
			// The sign unit is closed as soon as the signature exists, before the response is
			// encoded. It is not used by the steps below.
			su.closeSignUnit();
			t.setSignature(signedTimestamp);
			encodedTsResponse = t.getEncoded();
			// The response is decoded again from its own encoding and its token is verified. A
			// result that does not round-trip is reported with status 500 instead of being
			// returned.
			TimeStampResponse2 tsResponse = new TimeStampResponse2(
			        encodedTsResponse);
			TimeStampToken verifiedTs = tsResponse.getTimeStampToken();
			boolean verify = verifiedTs.verify((Date) null, (List) null);
			SignerInfo signer = verifiedTs.getSignerInfo();
			// The algorithm identifiers are read from the decoded signer info, so the returned
			// values describe what was actually encoded.
			signatureAlgId = signer.getSignatureAlgorithm();
			digestAlgId = signer.getDigestAlgorithm(); 
			if (!verify) {
				throw new StatusException(
				        "The generated timestamp could not be verified.");
			}
		} catch (Exception ex) {
			throw new ErrorCodeException(
			        "Could not sign the generated timestamp: " + ex.getMessage(),
			        500, ex);
		}
		return new TimestampResult(encodedTsResponse, signatureAlgId, digestAlgId, signCert);
	}

	/**
	 * The policy under which the time stamps are issued: no fixed one is known, so it is the first
	 * policy of the time stamp signer's certificate.
	 */
	private static Asn1ObjectId policyOf(X509CertImpl signCert) throws ParseException {
		CertificateExtension[] policies = signCert.getExtensions(Asn1ObjectId.valueOf(Asn1ObjectId.CERTIFICATE_POLICIES));
		if (null == policies) {
			throw new ParseException("The certificate of the time stamp signer names no policy.", 0);
		}
		return ((CertificatePolicies) policies[0]).getPolicyIdentifier();
	}
}
