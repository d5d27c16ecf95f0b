package seltato;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.dave.bo.CertOcspResp;
import welroren.dave.bo.OcspCertIDIssuer;
import welroren.dave.bo.UsrCrtNameAttr;

/**
 * Imports OCSP responses and timestamps into the table CertOcspResp and keeps the related
 * CryptoAlg and UsrCrtNameAttr rows in step with them. Rows are matched by issuer ID and serial
 * number.
 */
public class OcspResponseImporter extends BusinessLogic<CertOcspResp> {

	// | Constructor methods
	public OcspResponseImporter(AppContext appContext,
			SecAppServerThread baseConnection) {
		super(appContext, baseConnection);
	}

	// |**********************************************************************|
	// | Abstract base class implementation for newBo
	// |**********************************************************************|

	@Override
	protected CertOcspResp newBo() {
		return new CertOcspResp();
	}

	// |**********************************************************************|
	// | Import and storage methods
	// |**********************************************************************|

	public boolean importOcspResponse(OcspResponse ocspResp, byte[] encoded,
			int certStatus, Date revocationDate, Date thisUpdate,
			Date producedAt, Date nextUpdate, Integer crlReason, Long issuerId,
			String serialNumber, boolean ocspCrtStrictTrstchk,
			boolean ocspCrtIgnoreTrstErr, Long ocspCRtChnkValidId, Connection con) throws ErrorCodeException, OcspImportException {

		// If the store refuses the update, nothing is written and false is returned. The caller
		// gets no exception for a refused change.
		boolean changeAccepted = new OcspResponseStore(AppContext.getInstance(), session)
				.isUpdateAccepted(issuerId, serialNumber, encoded,
						ocspCrtIgnoreTrstErr, con);
		if (!changeAccepted) {
			return false;
		}

		CertOcspResp certOcspRespStore = new CertOcspResp();
		certOcspRespStore.setOcspResponse(encoded);
		certOcspRespStore.setCertStatus(Long.valueOf(certStatus));
		certOcspRespStore.setRevocationDate(revocationDate);
		certOcspRespStore.setThisUpdate(thisUpdate);
		certOcspRespStore.setProducedAt(producedAt);
		certOcspRespStore.setNextUpdate(nextUpdate);
		// crlReason stays null when it is absent instead of becoming 0.
		certOcspRespStore.setCrlReason(crlReason == null ? null : Long
				.valueOf(crlReason.intValue()));

		// Store the algorithms used by the OCSP response and by its signer's
		// certificate.
		CryptoAlgDao cryptoAlgDao = new CryptoAlgDao(AppContext.getInstance(), session);
		X509CertImpl ocspRespCrt = ocspResp.getSigningCert();
		CertChainValidator2 validator;
		try {
			validator = AppContext.getInstance().getCertificateValidator(con)
					.getChainValidator(ocspCRtChnkValidId, con);
		} catch (Exception ex) {
			throw new ErrorCodeException(
			        "Could not get a certificate chain validator to validate the signing certificate of the OCSP response to import: "
			                + ex.getMessage(), 500, ex);
		}
		// The signer certificate checks throw OcspImportException, and only those are softened by
		// the non-strict mode below. Failures to get the validator above, and CryptoAlg failures
		// below, always propagate.
		try {
			X509CertImpl caCrt;
			try {
				caCrt = validator.findIssuerCert(ocspRespCrt,
				        ocspRespCrt.getIssuer());
			} catch (Exception ex) {
				throw new OcspImportException(
				        "Cannot import the OCSP response since the since the certificate chain validator is not able to find the issuer certificate of the OCSP signer's certificate: "
				                + ocspRespCrt + " with error: "
				                + ex.getMessage(), null, ex);
			}
			if (null == caCrt) {
				Logger.logVerbose("OCSP response signer certificate to import with unknown issuer: "
				        + ocspRespCrt);
				throw new OcspImportException(
				        "Cannot import the OCSP response for the certificate with SN="
				                + serialNumber
				                + " whose OCSP responder certificate was issued by "
				                + ocspRespCrt.getIssuer().toDisplayString()
				                + " since no issuer certificate for it has been imported into the SecPKI Server.",
				        null);
			}

			boolean isValid;
			try {
				isValid = ocspRespCrt.verify(caCrt);
			} catch (Exception ex) {
				throw new OcspImportException(
				        "Failed to validate the signature in the certificate of the signer of the OCSP response to import: "
				                + ocspRespCrt + " with error: " + ex.getMessage(),
				        null, ex);
			}
			if (!isValid) {
				throw new OcspImportException(
				        "Invalid signature in the certificate of the signer of the OCSP response to import: "
				                + ocspRespCrt, null);
			}
		} catch (OcspImportException ex) {
			// With ocspCrtStrictTrstchk false, an unknown issuer or a failed or invalid signature
			// on the signer certificate is only logged as a warning, and the import continues.
			if (ocspCrtStrictTrstchk) {
				throw ex;
			} else {
				Logger.logWarning("Accepted the OCSP response although the OCSP signer's certificate could not be validated: "
				        + ex.getMessage());
			}
		}
		try {
			// The OID from getHashAlgOid is stored as the signature algorithm together with the
			// signer key's bit length. The OID from getDigestAlgOid below is stored as the hash
			// algorithm without a length.
			Asn1ObjectId ocspRespSigAlgOid = ocspResp.getHashAlgOid();
			Long ocspRespSigAlgAlgId = cryptoAlgDao
					.findOrCreateAlgorithmId(ocspRespSigAlgOid.toDottedString(), Long
							.valueOf(ocspRespCrt.getPublicKeyBitLength()), con);
			certOcspRespStore.setOcspSigAlgId(ocspRespSigAlgAlgId);
		} catch (Exception ex) {
			throw new ErrorCodeException(
			        "Could not find or create the entry in the table CryptoAlg for the signature algorithm of the OCSP response: "
			                + ex.getMessage(), 500, ex);
		}
		try {
			Asn1ObjectId ocspRespHashAlgOid = ocspResp.getDigestAlgOid();
			Long ocspRespHashAlgAlgId = cryptoAlgDao
					.findOrCreateAlgorithmId(ocspRespHashAlgOid.toDottedString(),
							null, con);
			certOcspRespStore.setOcspHashAlgId(ocspRespHashAlgAlgId);
		} catch (Exception ex) {
			throw new ErrorCodeException(
			        "Could not find or create the entry in the table CryptoAlg for the hash algorithm of the OCSP response: "
			                + ex.getMessage(), 500, ex);
		}
		int ocspRespSigningCrtBitLen = ocspRespCrt.getIssuerKeyBitLength();
		// A value below 1 means the issuer key length is unknown, so it is derived from the
		// signature length instead.
		if (ocspRespSigningCrtBitLen < 1) {
			// The length of the key could not be determined, the CA certificate
			// has not been found. Estimate it from the length of the signature,
			// rounded up to a multiple of 128 bits.
			int diff = 128;
			// sigBytes holds bits, namely the signature byte count shifted left by 3.
			int sigBytes = ocspRespCrt.getSignatureValue().length << 3;
			// Below 500 bits, that is a signature shorter than 63 bytes, no estimate is made and
			// the import fails with 500.
			if (sigBytes < 500) {
				throw new ErrorCodeException(
				        "Could not find or create the entry in the table CryptoAlg for the signature algorithm of the OCSP signing certificate because the CA certificate of the OCSP signer is not known.",
				        500);
			}
			// Rounds up to a multiple of 128. A 256 byte signature gives 2048 bits, which stays
			// 2048. A 300 byte signature gives 2400 bits, which becomes 19 * 128 = 2432.
			ocspRespSigningCrtBitLen = diff * ((sigBytes + (diff - 1)) / diff);
			Logger.logWarning("Estimated the length of the key which has signed the OCSP responder's certificate as "
			        + ocspRespSigningCrtBitLen
			        + " bits. The CA certificate to look up the real value is not available.");
		}
		try {
			Asn1ObjectId ocspRespSigningCrtSigAlgOid = ocspRespCrt.getSignatureAlgOid();
			Long ocspRespSigningCrtSigAlgAlgId = cryptoAlgDao
					.findOrCreateAlgorithmId(
			                ocspRespSigningCrtSigAlgOid.toDottedString(),
			                Long.valueOf(ocspRespSigningCrtBitLen), con);
			certOcspRespStore.setOcspCrtSigAlgId(ocspRespSigningCrtSigAlgAlgId);
		} catch (Exception ex) {
			throw new ErrorCodeException(
			        "Could not find or create the entry in the table CryptoAlg for the signature algorithm of the OCSP signing certificate: "
			                + ex.getMessage(), 500, ex);
		}
		try {
			Asn1ObjectId ocspRespSigningCrtHashAlgOid = ocspRespCrt.getSignatureDigest()
					.getAlgorithmOid();
			Long ocspRespSigningCrtHashAlgAlgId = cryptoAlgDao
					.findOrCreateAlgorithmId(
			                ocspRespSigningCrtHashAlgOid.toDottedString(),
			                    null, con);
			certOcspRespStore.setOcspCrtHashAlgId(ocspRespSigningCrtHashAlgAlgId);
		} catch (Exception ex) {
			throw new ErrorCodeException(
			        "Could not find or create the entry in the table CryptoAlg for the hash algorithm of the OCSP signing certificate: "
			                + ex.getMessage(), 500, ex);
		}

		// Store the OCSP response in the database
		CertOcspResp filter = new CertOcspResp();
		filter.setIssuerId(issuerId);
		filter.setSerialNumber(serialNumber);
		// Used only in messages. The row itself is located by the filter.
		String primaryKey = issuerId + "-" + serialNumber;
		long rowsInserted;
		try {
			rowsInserted = replaceBo(certOcspRespStore, filter, con);
		} catch (Exception ex) {
			throw new ErrorCodeException(
			        "The generated OCSP response could not be stored in the entry '"
			                + primaryKey + "' in the table CertOcspResp: "
			                + ex.getMessage(), 500, ex);
		}
		// Zero rows means there is no row for this certificate yet. Unless ocspCrtIgnoreTrstErr is
		// set, this is logged and false is returned. With the flag set, zero rows fall through to
		// the check below and raise an ErrorCodeException.
		if (((0l == rowsInserted) && !ocspCrtIgnoreTrstErr)) {
			Logger.logError("The SQL update to store the imported OCSP response for the entry '"
			        + primaryKey
			        + "' in the table CertOcspResp has updated "
			        + rowsInserted
			        + " rows instead of one. Apparently, the certificate the OCSP response refers to has not been imported yet. Hence, the OCSP response cannot be imported.");
			return false;
		}
		// More than one row is always an error, and so is zero rows when ocspCrtIgnoreTrstErr is
		// set.
		if (1l != rowsInserted) {
			throw new ErrorCodeException(
			        "The SQL update to store the generated OCSP response for the entry '"
			                + primaryKey
			                + "' in the table CertOcspResp has updated "
			                + rowsInserted + " rows instead of one.",
			        500);
		}

		Logger.logTrace("Stored the OCSP response issued by "
				+ ocspRespCrt.getIssuer().toDisplayString() + " with status "
				+ certStatus + " produced at " + producedAt
				+ " for the certificate with SN=" + serialNumber
				+ " in the database.");

		// Replace the name search components of the subject and the issuer of
		// the OCSP signer's certificate in the table UsrCrtNameAttr.
		UsrCrtNameAttrDao ucnaDao = new UsrCrtNameAttrDao(
				AppContext.getInstance(), session);
		try {
			UsrCrtNameAttr usrCrtNameAttrFilter = new UsrCrtNameAttr();
			usrCrtNameAttrFilter.setIssuerId(issuerId);
			usrCrtNameAttrFilter.setSerialNumber(serialNumber);
			// Attribute type 5 holds the issuer name components and type 4 the subject ones,
			// matching the storeNameComponents calls below. The old components are deleted first
			// so that the overwritten response leaves none behind.
			usrCrtNameAttrFilter.setAttrType(Long.valueOf(5L));
			long deleteCount = ucnaDao.deleteByExample(usrCrtNameAttrFilter,
					con);
			Logger.logVerbose("Deleted " + deleteCount
					+ " name search components referring to the issuer of "
					+ "a just overwritten OCSP response.");
			usrCrtNameAttrFilter = new UsrCrtNameAttr();
			usrCrtNameAttrFilter.setIssuerId(issuerId);
			usrCrtNameAttrFilter.setSerialNumber(serialNumber);
			usrCrtNameAttrFilter.setAttrType(Long.valueOf(4L));
			deleteCount = ucnaDao.deleteByExample(usrCrtNameAttrFilter, con);
			Logger.logVerbose("Deleted " + deleteCount
					+ " name search components referring to the subject of "
					+ "a just overwritten OCSP response.");
			// serialNumber must be a decimal string. Anything else throws here, after the
			// deletions above, and is reported as a 500.
			BigInteger serial = new BigInteger(serialNumber, 10);
			ucnaDao.storeNameComponents(ocspRespCrt.getSubject(),
					issuerId, serial,
					4, con);
			ucnaDao.storeNameComponents(ocspRespCrt.getIssuer(),
					issuerId, serial,
					5, con);
		} catch (Exception ex) {
			throw new ErrorCodeException(
			        "Could not save the name components of the generated OCSP response for the entry '"
			                + primaryKey + "' in the table CertOcspResp: "
			                + ex.getMessage(), 500, ex);
		}
		return true;
	}

	/**
	 * The timestamp generation has created either a timestamp referring to the
	 * certificate or the timestamp referring to an OCSP response. Insert the
	 * timestamp into the table CertOcspResp.
	 * 
	 * @param timestamp
	 *            The timestamp response which refers either to the certificate
	 *            or to its OCSP response, depending on the flag
	 *            forCertificate.
	 * @param timestampSigAlgId
	 *            The algorithm the timestamping authority has used to sign the
	 *            TSA response.
	 * @param timestampHashAlgId
	 *            The hash algorithm the timestamping authority has used to sign
	 *            the TSA response.
	 * @param timestampMsgImpAlgOid
	 *            The OID of the algorithm of the timestamp message imprint.
	 * @param timestampSigningCrt
	 *            The certificate the timestamping authority has used to sign
	 *            the timestamp with. Its key length is stored with the OID of
	 *            the signature algorithm.
	 * @param issuerId
	 *            The ID of the issuer of the certificate. Part of the primary
	 *            key of the entry in the database table CertOcspResp where the
	 *            timestamp is stored.
	 * @param serialNumber
	 *            The serial number of the certificate. Part of the primary key
	 *            of the entry in the database table CertOcspResp where the
	 *            timestamp is stored.
	 * @param forCertificate
	 *            This is true if the timestamp refers to the certificate.
	 *            Otherwise, it refers to the OCSP response.
	 * @throws ErrorCodeException
	 *             If an algorithm entry or the timestamp could not be stored.
	 */
	public void storeTimestamp(byte[] timestamp,
	        AlgorithmIdentifier timestampSigAlgId, 
	        AlgorithmIdentifier timestampHashAlgId, 
	        Asn1ObjectId timestampMsgImpAlgOid, 
	        X509CertImpl timestampSigningCrt, Long issuerId,
	        String serialNumber, boolean forCertificate, Connection con) throws ErrorCodeException {
		// Only the columns of the chosen kind, certificate or OCSP response, are set on this
		// object.
		CertOcspResp certOcspRespStore = new CertOcspResp();
		if (forCertificate) {
			certOcspRespStore.setCertTimestamp(timestamp);
		} else {
			certOcspRespStore.setOcspTimestamp(timestamp);
		}

		// Store the algorithms used by the timestamp.
		CryptoAlgDao cryptoAlgDao = new CryptoAlgDao(AppContext.getInstance(), session);
		Long algId;
		try {
			Asn1ObjectId timestampSigOid = timestampSigAlgId.getAlgorithm();
			// The signature algorithm entry carries the public key length of the signing
			// certificate. The hash and message imprint entries below carry no length.
			algId = cryptoAlgDao
					.findOrCreateAlgorithmId(timestampSigOid.toDottedString(),
							Long.valueOf(timestampSigningCrt.getPublicKeyBitLength()),
							con);
			if (forCertificate) {
				certOcspRespStore.setCertTspSigAlgId(algId);
			} else {
				certOcspRespStore.setOcspTspSigAlgId(algId);
			}
		} catch (Exception ex) {
			throw new ErrorCodeException(
			        "Could not find or create the entry in the table CryptoAlg for the signature algorithm of the timestamp for the "
			                + (forCertificate ? "certificate" : "OCSP response")
			                + " for the certificate with SN=" + serialNumber
			                + " issuer ID " + issuerId
			                + "  in the table CertOcspResp.: "
			                + ex.getMessage(), 500, ex);
		}
		try {
			algId = cryptoAlgDao.findOrCreateAlgorithmId(timestampHashAlgId.getAlgorithm()
			                .toDottedString(), null, con);
			if (forCertificate) {
				certOcspRespStore.setCertTspHashAlgId(algId);
			} else {
				certOcspRespStore.setOcspTspHashAlgId(algId);
			}
		} catch (Exception ex) {
			throw new ErrorCodeException(
			        "Could not find or create the entry in the table CryptoAlg for the hash algorithm of the timestamp for the "
			                + (forCertificate ? "certificate" : "OCSP response")
			                + " for the certificate with SN=" + serialNumber
			                + " issuer ID " + issuerId
			                + "  in the table CertOcspResp.: "
			                + ex.getMessage(), 500, ex);
		}
		try {
			algId = cryptoAlgDao.findOrCreateAlgorithmId(timestampMsgImpAlgOid
					.toDottedString(), null, con);
			if (forCertificate) {
				certOcspRespStore.setCertTspMsgImpAlgId(algId);
			} else {
				certOcspRespStore.setOcspTspMsgImpAlgId(algId);
			}
		} catch (Exception ex) {
			throw new ErrorCodeException(
			        "Could not find or create the entry in the table CryptoAlg for the message imprint algorithm of the timestamp for the "
			                + (forCertificate ? "certificate" : "OCSP response")
			                + " for the certificate with SN=" + serialNumber
			                + " issuer ID " + issuerId
			                + " in the table CertOcspResp.: "
			                + ex.getMessage(), 500, ex);
		}
		// Store the timestamp in the database
		long rowsInserted = 0l;
		CertOcspResp filter = new CertOcspResp();
		filter.setIssuerId(issuerId);
		filter.setSerialNumber(serialNumber);
		try {
			rowsInserted = replaceBo(certOcspRespStore, filter, con);
		} catch (Exception ex) {
			throw new ErrorCodeException(
			        "The generated timestamp could not be stored for certificate with SN="
			                + serialNumber + " issuer ID " + issuerId
			                + " in the table CertOcspResp: " + ex.getMessage(),
			        500, ex);
		}
		// Unlike importOcspResponse, zero rows are always an error here, because the timestamp
		// needs an existing row for the certificate.
		if (1l != rowsInserted) {
			throw new ErrorCodeException(
			        "The SQL update to store the generated timestamp for certificate with SN="
			                + serialNumber + " issuer ID " + issuerId
			                + " in the table CertOcspResp has updated "
			                + rowsInserted + " rows instead of one.", 500);
		}
		Logger.logTrace("Stored the timestamp for the "
		        + (forCertificate ? "certificate" : " OCSP response")
		        + " in the database row of the certificate with SN="
		        + serialNumber + " issuer ID " + issuerId + " in the database.");
	}

	// |**********************************************************************|
	// | Methods required to implement certificate revocation checks
	// |**********************************************************************|

	/**
	 * Determine the revocation state of the certificate stored in resp. If the
	 * revocation date is already known and revcd3 is false, it is returned
	 * without a further check. Otherwise, the certificate is validated against
	 * a CRL.
	 * 
	 * @param resp
	 *            The row from the table CertOcspResp which includes the
	 *            certificate.
	 * @param cAuditIdSerialNumKey
	 *            Identifies the certificate in log and error messages.
	 * @param validator
	 *            Used to validate the certificate against a CRL.
	 * @param issuerId
	 *            The ID of the issuer of the certificate.
	 * @param revcd3
	 *            If true, the CRL check is done even if a revocation date is
	 *            already known.
	 * @param con
	 *            Used for the CRL check.
	 * @return The revocation information of the first CRL entry, or null if
	 *         the CRL check has not returned any.
	 * @throws StatusException
	 *             If the certificate could not be parsed or the CRL check
	 *             failed.
	 */
	public static CrlInfo checkRevocationStatus(CertOcspResp resp,
	        String cAuditIdSerialNumKey, CertificateValidator validator,
	        Long issuerId, boolean revcd3, Connection con)
	        throws StatusException {
		Date revcd1 = resp.getRevocationDate();
		Long revcd2 = resp.getCrlReason();
		CrlInfo certAuditRevocationDate;
		AbstractCertificate cAudit;
		// A stored revocation date short-cuts the CRL check only when revcd3 is false. The stored
		// reason may be null.
		if ((!revcd3) && (null != revcd1)) {
			// The revocation date is already known and is returned without
			// a further check.
			Logger.logVerbose("Revocation date already known from a previous OCSP resopnse: "
			        + revcd1
			        + ", reason: "
			        + (null == revcd2 ? "null" : SingleResp
			                .reasonToString(revcd2
			                        .intValue())));
			certAuditRevocationDate = new CrlInfo();
			certAuditRevocationDate.setRevocationDate(revcd1);
			certAuditRevocationDate.setReasonCode(revcd2);
			return certAuditRevocationDate;
		}
		// Parse the certificate in order to run the certificate chain
		// validation against the CRL.
		try {
			if (resp.isAttributeCert()) {
				cAudit = new AttributeCertificate(
				        resp.getCertificate());
			} else {
				cAudit = new X509CertImpl(
				        resp.getCertificate());
			}
		} catch (Exception ex) {
			throw new StatusException("No CRL covering the certificate "
			        + cAuditIdSerialNumKey
			        + " could be searched since the certificate could not be parsed: "
			        + ex.getMessage(), ex);
		}
		boolean isCertAuditRevoked;
		CertificateCheckRequest certReq = new CertificateCheckRequest(
		        cAudit);
		certReq.setRevocationChecked(false);
		// The chain is validated as of the certificate's notAfter time, with strict mode off.
		certReq.setDateToCheck(cAudit.getNotAfter());
		certReq.setStrictMode(false);
		try {
			validator.validateCertificate(certReq, true,
			        Integer.valueOf(1), null, issuerId, con);
			isCertAuditRevoked = false;
			Logger.logVerbose("CRL validation successful. Certificate "
			        + cAuditIdSerialNumKey + " is not revoked.");
		} catch (StatusException ex) {
			int status = ex.getStatus();
			// Only status 317 is taken as revoked. Any other status aborts the check.
			if (status != 317) {
				Logger.logError(cAudit.toString());
				throw new StatusException("The CRL check for of the certificate "
				        + cAuditIdSerialNumKey + " has failed with status "
				        + status + ": " + ex.getMessage(), ex);
			}
			Logger.logVerbose("The certificate " + cAuditIdSerialNumKey
			        + " is revoked according to a CRL.");
			isCertAuditRevoked = true;
		}
		CrlInfo crlInfo;
		Date crlValidity;
		CrlInfo[] crlInfoArray = certReq.getAttributes();
		// Without CRL information the result is null, even when the certificate was found revoked.
		if ((null == crlInfoArray) || (0 >= crlInfoArray.length)) {
			crlInfo = null;
		} else {
			// Only the first CRL entry is used.
			crlInfo = crlInfoArray[0];
			crlValidity = crlInfo.getRevocationDate();
			// Revoked without a revocation date is an error. Not revoked but with a date only logs
			// a warning.
			if (isCertAuditRevoked && (null == crlValidity)) {
				throw new StatusException(
				        "The CRL check for of the certificate "
				                + cAuditIdSerialNumKey
				                + " has returned the result revoked= "
				                + isCertAuditRevoked
				                + " but not the revocation time.");
			} else if ((!isCertAuditRevoked) && (null != crlValidity)) {
				Logger.logWarning("The CRL check for of the certificate "
				        + cAuditIdSerialNumKey + " has returned the revocation time "
				        + crlValidity + " which is after the expiration date "
				        + "of the certificate " + cAudit.getNotAfter());
			}
		}
		return crlInfo;
	}

	/**
	 * Finds the ID of the OcspCertIDIssuer row whose issuer name and key hashes match the CertID.
	 * Only SHA-256 and SHA-1 CertIDs are accepted, and other hash algorithms throw. More than one
	 * match throws. An unknown issuer returns null unless errOnUnkwnIss is set.
	 */
	public static Long findOcspCertIdIssuerId(CertId ocspReqIssuerId, boolean errOnUnkwnIss, Connection con) throws StatusException {
		OcspCertIDIssuer ocspCertId = new OcspCertIDIssuer();
		Asn1ObjectId ocspCertIdHashAlgOid = ocspReqIssuerId.getHashAlgorithm().getAlgorithm();
		if (ocspCertIdHashAlgOid.matches(Asn1ObjectId.SHA256)) {
			// The hashes are compared in Base64 form, in the columns for the CertID's hash
			// algorithm.
			ocspCertId.setSha256IssuerNameHash(Base64Codec.encode(ocspReqIssuerId
					.getIssuerNameHash()));
			ocspCertId.setSha256IssuerKeyHash(Base64Codec.encode(ocspReqIssuerId
					.getIssuerKeyHash()));
		} else if (ocspCertIdHashAlgOid.matches(Asn1ObjectId.SHA1)) {
			ocspCertId.setSha1IssuerNameHash(Base64Codec.encode(ocspReqIssuerId
					.getIssuerNameHash()));
			ocspCertId.setSha1IssuerKeyHash(Base64Codec.encode(ocspReqIssuerId
					.getIssuerKeyHash()));
		} else {
			throw new StatusException(
					"Received an OCSP request with CertId.hashAlgorithm="
							+ ocspCertIdHashAlgOid);
		}
		// The DAO is created without a session, so the lookup runs only on con.
		OcspCertIdIssuerDao ocspCertIdIssuerDao = new OcspCertIdIssuerDao(AppContext.getInstance(), null);
		List<OcspCertIDIssuer> ocspCertIssuers;
		try {
			ocspCertIssuers = ocspCertIdIssuerDao.findByExample(ocspCertId, con);
		} catch (Exception ex) {
			throw new StatusException(
					"Failed to look up the OcspCertIDIssuer in the database: "
							+ ex.getMessage(), ex);
		}
		int lgth = ocspCertIssuers.size();
		if (1 < lgth) {
			throw new StatusException("Found " + lgth
					+ " OcspCertIDIssuer entries in the database for CertID="
					+ ocspReqIssuerId);
		}
		if (1 > lgth) {
			if (errOnUnkwnIss) {
				throw new StatusException(
						"Received an OCSP request for an unknown certificate issuer. Will response with the status internalError since we cannot produce a signed responses with the correct status Unknown here. CertId="
								+ ocspCertIdHashAlgOid);
			} else {
				return null;
			}
		}
		return ocspCertIssuers.get(0).getId();
	}

	/**
	 * Set the key usage flags in the CertOcspResp bo resp with the keyUsage
	 * and extKeyUsage extensions of the certificate.
	 * 
	 * @param resp
	 *            An instance of a database abstraction layer business object
	 *            CertOcspResp. The fields indicating the key usage flags will
	 *            be modified.
	 * @throws StatusException
	 *             The certificate has multiple keyUsage or extKeyUsage
	 *             extensions.
	 */
	public static void setKeyUsageFlags(AbstractCertificate cert, CertOcspResp resp) throws StatusException {
		// Set the keyUsage flags to their default values of false.
		boolean keyUsgDlgtSgn = false;
		boolean keyUsgNonRpdtn = false;
		boolean keyUsgKeyEnc = false;
		boolean keyUsgDataEnc = false;
		boolean keyUsgKeyAgr = false;
		boolean keyUsgCrtSgn = false;
		boolean keyUsgCrlSgn = false;
		boolean keyUsgEncOnly = false;
		boolean keyUsgDecOnly = false;
		// Read the boolean keyUsage extension fields
		CertificateExtension[] keyUsageCrtExts = cert
				.getExtensions(Asn1ObjectId
						.valueOf(Asn1ObjectId.KEY_USAGE));
		// An absent extension leaves all nine flags false. Any count other than one, including an
		// empty array, throws.
		if ((null != keyUsageCrtExts)) {
			if (1 != keyUsageCrtExts.length) {
				throw new StatusException(
						"Certificate to import into the OCSP responder contains several basic keyUsage extensions.");
			}
			// The cast relies on the extension found under this OID being a KeyUsageExtension.
			KeyUsageExtension keyUsageCrtExt = (KeyUsageExtension) keyUsageCrtExts[0];
			keyUsgDlgtSgn = keyUsageCrtExt.isDigitalSignature();
			keyUsgNonRpdtn = keyUsageCrtExt.isNonRepudiation();
			keyUsgKeyEnc = keyUsageCrtExt.isKeyEncipherment();
			keyUsgDataEnc = keyUsageCrtExt.isDataEncipherment();
			keyUsgKeyAgr = keyUsageCrtExt.isKeyAgreement();
			keyUsgCrtSgn = keyUsageCrtExt.isKeyCertSign();
			keyUsgCrlSgn = keyUsageCrtExt.isCrlSign();
			keyUsgEncOnly = keyUsageCrtExt.isEncipherOnly();
			keyUsgDecOnly = keyUsageCrtExt.isDecipherOnly();
		}
		// Read the boolean extKeyUsage extension fields
		boolean extKeyUsgTlsSrvA = false;
		boolean extKeyUsgTlsClntA = false;
		boolean extKeyUsgCodeSgn = false;
		boolean extKeyUsgEmailProt = false;
		boolean extKeyUsgIpSecTun = false;
		CertificateExtension[] extKeyUsageCrtExts = cert
				.getExtensions(Asn1ObjectId
						.valueOf(Asn1ObjectId.EXT_KEY_USAGE));
		if ((null != extKeyUsageCrtExts)) {
			if (1 != extKeyUsageCrtExts.length) {
				throw new StatusException(
						"Certificate to import into the OCSP responder contains several extKeyUsage extensions.");
			}
			ExtendedKeyUsageExtension2 extKeyUsageCrtExt = (ExtendedKeyUsageExtension2) extKeyUsageCrtExts[0];
			extKeyUsgTlsClntA = extKeyUsageCrtExt.isClientAuth();
			extKeyUsgCodeSgn = extKeyUsageCrtExt.isCodeSigning();
			extKeyUsgTlsSrvA = extKeyUsageCrtExt.isServerAuth();
			extKeyUsgEmailProt = extKeyUsageCrtExt.isEmailProtection();
			extKeyUsgIpSecTun = extKeyUsageCrtExt.getIpsecTunnel();
		}
		// Check whether the certificate is self-issued.
		boolean isSelfIsd;
		// Self-issued means the issuer equals the subject. Attribute certificates are always
		// stored as not self-issued.
		if (cert instanceof X509CertImpl) {
			isSelfIsd = cert.getIssuer().equals(
					((X509CertImpl) cert).getSubject());
		} else {
			isSelfIsd = false;
		}
		// Every flag is set to a non-null Boolean, false included.
		resp
				.setKeyUsageDigitalSignature(Boolean
						.valueOf(keyUsgDlgtSgn));
		resp
				.setKeyUsageNonRepudiation(Boolean
						.valueOf(keyUsgNonRpdtn));
		resp.setKeyUsageKeyEncipherment(Boolean
				.valueOf(keyUsgKeyEnc));
		resp.setKeyUsageDataEncipherment(Boolean
				.valueOf(keyUsgDataEnc));
		resp
				.setKeyUsageKeyAgreement(Boolean
						.valueOf(keyUsgKeyAgr));
		resp.setKeyUsageKeyCertSign(Boolean
				.valueOf(keyUsgCrtSgn));
		resp.setKeyUsageCrlSign(Boolean
				.valueOf(keyUsgCrlSgn));
		resp.setKeyUsageEncipherOnly(Boolean
				.valueOf(keyUsgEncOnly));
		resp.setKeyUsageDecipherOnly(Boolean
				.valueOf(keyUsgDecOnly));
		resp
				.setExtKeyUsageClientAuth(Boolean
						.valueOf(extKeyUsgTlsClntA));
		resp.setExtKeyUsageCodeSigning(Boolean
				.valueOf(extKeyUsgCodeSgn));
		resp.setExtKeyUsageServerAuth(Boolean
				.valueOf(extKeyUsgTlsSrvA));
		resp.setExtKeyUsageEmailProtection(Boolean
				.valueOf(extKeyUsgEmailProt));
		resp.setExtKeyUsageIpSecTunnel(Boolean
				.valueOf(extKeyUsgIpSecTun));
		resp.setSelfIssued(Boolean
				.valueOf(isSelfIsd));
	}

	/**
	 * Read the keyUsage extensions for all certificates in CertOcspResp and set
	 * the corresponding columns.
	 * 
	 * @param con
	 *            The database connection to use.
	 * @throws SQLException
	 *             If a record in the table could not be read.
	 * @throws StatusException
	 *             If a certificate contains several basic or extended key
	 *             usage extensions, or if its flags could not be stored.
	 */
	public void updateKeyUsageFlags(Connection con)
	        throws StatusException, SQLException {
		CertOcspResp certFilterCriteria = new CertOcspResp();
		CertOcspResp usrCrtFilterCriteria = new CertOcspResp();
		usrCrtFilterCriteria.setSerialNumber("");
		usrCrtFilterCriteria.setIssuerId(Long.valueOf(1l));
		usrCrtFilterCriteria.setCertificate(new byte[0]);
		certFilterCriteria
				.setSelectedColumns(usrCrtFilterCriteria);
		// Read the serial number, issuer ID and certificate of all entries.
		List<CertOcspResp> resultSet = findByExample(certFilterCriteria, con);
		if (resultSet.isEmpty()) {
			// Nothing to do
			return;
		}
		int processed = 0;
		long countAll = resultSet.size();
		int failed = 0;
		for (CertOcspResp resp : resultSet) {
			processed++;
			// Progress is logged every 100 rows.
			if (processed % 100 == 0) {
				Logger.logInfo("Processing certificate response " + processed
				        + " of " + countAll + ".");
			}
			Long issuerId = resp.getIssuerId();
			String serial = resp.getSerialNumber();
			String primaryKey = issuerId + "-" + serial;
			AbstractCertificate cert = null;
			try {
				// X.509 is tried first and an attribute certificate second. A row that parses as
				// neither is counted as failed and skipped.
				cert = new X509CertImpl(resp.getCertificate());
			} catch (Exception ex) {
				try {
					// It is an attribute certificate
					cert = new AttributeCertificate(
					        resp.getCertificate());
				} catch (Exception ex2) {
					Logger.logException(ex);
					Logger.logException(ex2);
					Logger.logError("Could not parse the certificate found in "
					        + "the certificate and OCSP response registry entry "
					        + primaryKey
					        + " when trying to set the key usage flag columns. "
					        + "Will skip this entry. " + ex.getMessage() + ", "
					        + ex2.getMessage() + ", ");
					failed++;
					continue;
				}
			}
			CertOcspResp keyUsageFlags = new CertOcspResp();
			// A certificate with several keyUsage or extKeyUsage extensions throws here and stops
			// the whole run instead of being skipped.
			setKeyUsageFlags(cert, keyUsageFlags);
			// Store the flags in the registry.
			CertOcspResp keyFilterCriteria = new CertOcspResp();
			keyFilterCriteria.setIssuerId(issuerId);
			keyFilterCriteria.setSerialNumber(serial);
			long rowsInserted;
			try {
				rowsInserted = replaceBo(keyUsageFlags,
						keyFilterCriteria, con);
			} catch (Exception ex) {
				throw new StatusException(
				        "Could not store the key usage flags of the certificate found at the entry '"
				                + primaryKey + "' in the table CertOcspResp: "
				                + ex.getMessage(), ex);
			}
			// A row count other than one also stops the run.
			if (1l != rowsInserted) {
				throw new StatusException(
				        "The SQL update to store the key usage flags of the certificate for the entry '"
				                + primaryKey
				                + "' in the table CertOcspResp has updated "
				                + rowsInserted + " rows instead of one.");
			}
			Logger.logTrace("Stored the usage flags of the certificate for the entry '"
			        + primaryKey + "' in the table CertOcspResp.");
		}
		String logMsg = "The key usage flags of " + processed + " certificates"
		        + " in the table CertOcspResp have been processed. " + failed
		        + " certificates could not be processed.";
		Logger.logInfo(logMsg);
	}
}
