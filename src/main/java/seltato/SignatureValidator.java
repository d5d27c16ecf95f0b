/*
 * Validates one signer of a signature, which may be a PDF, a legacy PDF, XML or a CMS-style
 * ArchiveSignedData, and can also work from time stamps or evidence records alone. It returns a
 * SignatureResult holding a numeric status, summary and detail string lists, and an ordered list
 * of LogMessage entries. The long validate overload runs fixed phases. Evidence records set an
 * archival date. The signature is parsed into a Profile. Hash-index, content and archive time
 * stamps are verified and may move the validation date. checkSigner validates the certificate
 * chain, the signature is verified, and attribute and chain certificates get revocation checks.
 * The status is then mapped to an overall message code. The other public helpers fill
 * CertificateCheckResult fields, render the message list as HTML and copy reports for
 * countersignatures.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import welroren.secpki.bo.CertificateCheckResult;

/**
 * validate a signature.
 */
public class SignatureValidator
{
	/**
	 * Validate an existing signature.
	 * @param reportProvider Reference to the object that provides the chain validator and the report generator.
	 * @param signature The signature or null.
	 * @param profile Optional: An already parsed signature object. When this parameter is null, the signature is parsed.
	 * @param documentName Optional: The name of the original document. This name is used for reporting only.
	 * @param documentOpt An array that contains the original document or null.
	 * @param documentSource A provider for the original document or null.
	 * @param reason An optional reason for signing.
	 * @param archiveTimeStampOpt A timestamp of the signature itself or null.
	 * @param documentTimeStampOpt A timestamp of the document (signed content) or null.
	 * @param evidenceRecordOpt Optional: An array containing at least one evidence record, or null.
	 * @param flags Flags that affect the algorithm validity check.
	 * @param revocationProvider Optional: provides cached or offline OCSP responses.
	 * @param strictRevocationCheck Set this flag to true if failing OCSP checks must lead to an invalid signature.
	 * @param useNonce If this parameter is true, an OCSP request contains a nonce.
	 * @param signerIndex The 0-based index of the signer that shall be validated.
	 * @param xmlSignatureName The name used for an XML signature.
	 * @param externalSignerCertsOpt the (array of) cert(s) for external signers (if any)
	 * @param validateReport Influences the overall status of a valid signature without confirmed certificate status.
	 * @param trustedCaId an optional parameter to define, which CA should be used to validate the signature.
	 * @param strictUsageCheck passed to the chain validator.
	 * @param allowLooseSignature passed to the chain validator.
	 * @param strictRevocationMode used for the time stamp validation and the validation of the signature itself.
	 * @param algCheckDate the date used when the signature contains no signing time.
	 * @param connection sql connection
	 * @return a report of the validation process.
	 */
	public static SignatureResult validate(ReportValidatorProvider reportProvider, byte [] signature, Profile profile, 
			String documentName, byte [] documentOpt, DocumentSource documentSource,  
			final String reason, byte [] archiveTimeStampOpt, byte [] documentTimeStampOpt, byte[][] evidenceRecordOpt, 
			int flags,
			RevocationProvider revocationProvider, 
			boolean strictRevocationCheck,
			boolean useNonce, final int signerIndex, String xmlSignatureName, 
			X509CertImpl[] externalSignerCertsOpt,
			boolean validateReport, Long trustedCaId, boolean strictUsageCheck, boolean allowLooseSignature, 
			boolean strictRevocationMode, Date algCheckDate, Connection connection)
	{
		// Delegates with null contentHashOpt, digestProviderXOpt, checkResult and cadesProfile. It
		// also passes false for treatUnqualifiedAsWarning, treatNonSscdAsWarning and
		// checkNonRepudiation, so callers of this overload never get the 6030, 6051 or 6032 status
		// overrides that these options can trigger.
		return validate(reportProvider, signature, profile, documentName, documentOpt, 
				documentSource, null, reason, archiveTimeStampOpt, documentTimeStampOpt, evidenceRecordOpt, flags, 
				revocationProvider, strictRevocationCheck, useNonce, null,
				null, signerIndex, xmlSignatureName,
				externalSignerCertsOpt,
				validateReport, trustedCaId, false, null, false,
				false, strictUsageCheck, allowLooseSignature, strictRevocationMode, algCheckDate, connection);
	}
	

	/**
	 * Validate an existing signature.
	 * @param reportProvider Reference to the object that provides the chain validator and the report generator.
	 * @param signature The signature or null.
	 * @param profile Optional: An already parsed signature object. When this parameter is null, the signature is parsed.
	 * @param documentName Optional: The name of the original document. This name is used for reporting only.
	 * @param documentOpt An array that contains the original document or null.
	 * @param documentSource A provider for the original document or null.
	 * @param contentHashOpt Optional: the message digest of the signature's content or null.
	 * @param reason An optional reason for signing.
	 * @param archiveTimeStampOpt A timestamp of the signature itself or null. 
	 * @param documentTimeStampOpt A timestamp of the document (signed content) or null.
	 * @param evidenceRecordOpt Optional: An array containing at least one evidence record, or null.
	 * @param flags Flags that affect the algorithm validity check.
	 * @param revocationProvider Optional: provides cached or offline OCSP responses.
	 * @param strictRevocationCheck Set this flag to true if failing OCSP checks must lead to an invalid signature.
	 * @param useNonce If this parameter is true, an OCSP request contains a nonce.
	 * @param digestProviderXOpt Optional: provides CRL information.
	 * @param checkResult An already computed check result or null.
	 * @param signerIndex The 0-based index of the signer that shall be validated.
	 * @param xmlSignatureName The name used for an XML signature.
	 * @param externalSignerCertsOpt the (array of) cert(s) for external signers (if any)
	 * @param validateReport Influences the overall status of a valid signature without confirmed certificate status.
	 * @param trustedCaId an optional parameter to define, which CA should be used to validate the signature.
	 * @param treatUnqualifiedAsWarning report an unqualified signer certificate with a distinct overall status.
	 * @param cadesProfile passed to the chain validator.
	 * @param treatNonSscdAsWarning report a signer key outside of an SSCD with a distinct overall status.
	 * @param checkNonRepudiation flag a signer certificate without the nonRepudiation key usage.
	 * @param strictUsageCheck passed to the chain validator.
	 * @param allowLooseSignature passed to the chain validator.
	 * @param strictRevocationMode used for the time stamp validation and the validation of the signature itself.
	 * @param algCheckDate the date used when the signature contains no signing time.
	 * @param connection sql connection
	 * @return a report of the validation process.
	 */
	public static SignatureResult validate(ReportValidatorProvider reportProvider, byte [] signature, Profile profile, 
			String documentName, byte [] documentOpt, DocumentSource documentSource, byte[] contentHashOpt,
			final String reason, byte [] archiveTimeStampOpt, byte[] documentTimeStampOpt, 
			byte[][] evidenceRecordOpt, 
			int flags,
			RevocationProvider revocationProvider, 
			boolean strictRevocationCheck,
			boolean useNonce,
			DigestProvider digestProviderXOpt, CertificateCheckResult checkResult, 
			int signerIndex, String xmlSignatureName, 
			X509CertImpl[] externalSignerCertsOpt,
			boolean validateReport, Long trustedCaId, boolean treatUnqualifiedAsWarning, Boolean cadesProfile, boolean treatNonSscdAsWarning, 
			boolean checkNonRepudiation, boolean strictUsageCheck, boolean allowLooseSignature, boolean strictRevocationMode, Date algCheckDate, Connection connection)
	{
		// Stays -1 when no branch below assigns it, for example a time-stamp-only validation whose
		// result is not valid. The final switch maps -1 through its default case to 6022.
		int status = -1;
		// Colored summary lines built from the CertificateCheckResult. At the end they are placed
		// at the very top of the report between two separator messages (code 14).
		List<LogMessage> localSummary2 = new ArrayList<LogMessage>();
		// Set only when a legacy PDF has no valid revision; rendered near the top between
		// separators.
		LogMessage localSummary = null;
		// The report that is returned. Its sections are added out of order and repositioned with
		// index-0 inserts at the end, so the final order differs from the order of the code.
		List<LogMessage> report = new ArrayList<LogMessage>();
		// Outcome message of the revocation check on the signer certificate itself (chain index
		// 0). It is appended to the summary block at the end.
		LogMessage ocspMessage = null;
		// Signature metadata such as the document name, reasons, signing time and format. It is
		// prepended to the report after all other work.
		List<LogMessage> localReport = new ArrayList<LogMessage>();
		// Stays null unless evidence records were passed, so the evidence record section only
		// appears when the caller supplied records.
		List<LogMessage> evidenceRecordReport = null;
		
		// One sublist per time stamp. The three lists are appended after the main report in the
		// order hash-index (V3), content/document, archive.
		LinkedList<List<LogMessage>> archiveReports = new LinkedList<List<LogMessage>>();
		LinkedList<List<LogMessage>> timeStampReports = new LinkedList<List<LogMessage>>();
		LinkedList<List<LogMessage>> tsV3Reports = new LinkedList<List<LogMessage>>();
		// Shared with every verify call below, which append their own text lines to these lists.
		List<String> summaryCms = new ArrayList<String>();
		List<String> detailCms = new ArrayList<String>();
		String detailMessage = null;
		// Only the OCSP response found for the signer certificate is kept and returned; responses
		// for CA certificates are not.
		OcspResponseData ocspResponseOpt = null;
		// These two flags override the overall status code at the end, after the status switch has
		// run.
		boolean treatUnqualifiedTrennscharf = false;
		boolean treatNonSscdAsWarningTrennscharf = false;
		// Stays null when no signer certificate is found or an exception is thrown early. The end
		// of the method checks it for null before reading the non-repudiation flag.
		ChainCheckResult chainCheckResult = null;
		// Every exception thrown in this block ends validation, and the catch below maps it to
		// status -8, -2 or a parser offset.
		try
		{
			// date of the earliest archive timestamp of a valid evidence record
			Date erDate = null;
			// Both a null array and an empty array count as no evidence records.
			boolean hasEvidenceRecord = null == evidenceRecordOpt ? false : evidenceRecordOpt.length > 0;
			boolean evidenceRecordValidated = false;
			if (hasEvidenceRecord)
			{
				boolean multiple = evidenceRecordOpt.length > 1;
				Logger.info("Utilizing " + (multiple ? evidenceRecordOpt.length + "" : "an") + " evidence record" + (multiple ? "s" : "") + " for signature verification.");
				
				evidenceRecordReport = new ArrayList<LogMessage>();
				// Section heading for the evidence record report; every later evidence record
				// message goes into this list.
				evidenceRecordReport.add(new LogMessage(2008));
				
				try
				{
					// Parses all records before any validation. One unparsable record throws into
					// the catch below, and then all records are ignored.
					EvidenceRecord [] erToValidate = new EvidenceRecord[evidenceRecordOpt.length];
					
					for (int i = 0; i < evidenceRecordOpt.length; i++)
					{
						erToValidate[i] = new EvidenceRecord(new ByteArrayInputStream(evidenceRecordOpt[i]));
					}
					CertChainValidator2 chainValidator = reportProvider.createChainValidator(trustedCaId, connection);
					
					// The document bytes are passed only when there is no signature. With a
					// signature, the records are checked against the signature and signerIndex
					// instead.
					EvidenceRecordResult [] erResults = EvidenceRecord.validateRecords(
						erToValidate, signature, signerIndex, null, 
						(null != signature) ? null : documentOpt, null, null, chainValidator, flags, evidenceRecordReport);
					
					// we consider the earliest ER validation date as the archival date
					if (null == erResults)
					{
						Logger.warn("Evidence record" + (multiple ? "s are" : " is") + " not sufficient for signature validation.");
						evidenceRecordReport.add(new LogMessage(6028));
					}
					else
					{
						// Starts at the current time and is lowered only by a valid record whose
						// archive time stamp date is earlier. For example, valid records dated t2
						// and t1 with t1 < t2 leave erDate at t1. When no record qualifies, erDate
						// stays at the current time, and signature verification below receives it
						// as is.
						erDate = new Date();
						boolean validERFound = false;
						
						for (int i = 0; i < erToValidate.length; i++)
						{
							// Assumes validateRecords returns one result per input record, in the
							// same order.
							EvidenceRecordResult erResult = erResults[i];
							
							if (erResult.isValid())
							{
								Date timeStampValidationDate = erResult.getArchiveTimeStampDate();
								if ((null != timeStampValidationDate) && (timeStampValidationDate.before(erDate)))
								{
									erDate = timeStampValidationDate;
									validERFound = true;
								}
							}
							else
							{
								Logger.warn("Evidence record could not be validated and will be ignored: " + erResult.getErrorMessage());
								evidenceRecordReport.add(new LogMessage(6028));
							}
						}
						
						if (validERFound)
						{
							// True when records alone are being validated, with no signature bytes
							// and no parsed profile. That case reports message 4009 instead of
							// 4005.
							boolean ltvERValidation = (null == signature) && (null == profile);
							Logger.notice("Evidence record " + (multiple ? "s" : "") + " validate signature. Setting the algorithm validity check date for the signature to the date of the first archive timestamp: " + erDate);
							evidenceRecordReport.add(new LogMessage((ltvERValidation) ? 4009 : 4005, erDate));
							
							evidenceRecordValidated = true;
						}
					}
				}
				catch (Exception e)
				{
					// Any failure here is logged and reported as 6028, and the method goes on as
					// if no records had been given. evidenceRecordValidated stays false in that
					// case.
					Logger.exception(e);
					Logger.warn("Evidence record(s) could not be validated and will be ignored: " + e.getMessage());
					evidenceRecordReport.add(new LogMessage(6028));
				}
			}
			// These variables carry state through all later phases. dateOfValidation starts at
			// algCheckDate and can be replaced by the signing time, a content time stamp time or
			// an archive time stamp time.
			X509CertImpl sigCert = null;
			Boolean signatureValid = null;
			byte [] contentToSign = null;
			Date dateOfValidation = algCheckDate;
			// Format detection runs on the raw bytes; only the legacy check is guarded against a
			// null signature.
			boolean pdfSignature = StringUtils.isPdf(signature);
			boolean legacySignature = (null != signature) && StringUtils.isLegacyFormat(signature);
			boolean XMLSig = StringUtils.isXml(signature, null);
			boolean baseProfile = false;
			// Stays null unless a document was supplied to compare against. It is tested for null
			// later before it decides the content-changed status.
			Boolean pdfContentChanged = null;
			
			// check the top level signature
			if ((null == signature) && (null == evidenceRecordOpt))
			{
				// no signature but external certificates (we assume that there is only one certificate)
				sigCert = (null == externalSignerCertsOpt) ? null : externalSignerCertsOpt[0];
				// no signature -> validation always true
				signatureValid = true;
			}
			else
			{
				// Format checks are exclusive and tried in this order: PDF, legacy PDF, XML, and
				// otherwise CMS.
				if (pdfSignature)
				{
					if (null == profile)
					{
						profile = new PdfSignatureDocument(signature);
					}
					if (documentOpt != null)
					{
						// For PDF the supplied document must match the signed PDF byte for byte;
						// any difference marks the content as changed.
						pdfContentChanged = !Arrays.equals(documentOpt, signature);
					}
				}
				else if (legacySignature)
				{
					if (null == profile)
					{
						profile = new LegacyPdfSource(signature);
					}
					// A caller-supplied profile must be a LegacyPdfSource here. Otherwise the cast
					// throws, and the outer catch produces status -2.
					if (!((LegacyPdfSource)profile).hasValidRevision())
					{
						localSummary = new LogMessage(5011);
					}
					if (documentOpt != null)
					{
						pdfContentChanged = !Arrays.equals(documentOpt, signature);
					}
				}
                else if (XMLSig)
                {
                    if (null == profile)
                    {
                        // XML signatures are parsed into an element tree first; xmlSignatureName
                        // selects the signature within it.
                        XmlElement parent = XmlParser.parse(signature);

                        profile = new XmlSignatureVerifier(parent, xmlSignatureName);
                    }
                }
				else
				{
					if (null == profile)
					{
						// The signature may be null here when only evidence records were given. In
						// that case profile stays null and later phases take the no-profile paths.
						profile = (signature == null) ? null : new ArchiveSignedData(signature);
					}
					// Only the CMS branch treats the document as detached content to verify
					// against, so contentToSign is null for the PDF, legacy and XML formats.
					contentToSign = documentOpt;
				}
				
				if (null != profile)
				{
					localReport.add(new LogMessage(2000));
					if (null != documentName)
					{
						localReport.add(new LogMessage(1006, documentName));
					}
					
					// Reason and contact info from the signature itself are logged separately from
					// the caller-supplied reason below.
					String signReason = profile.getReason(signerIndex);
					if (null != signReason)
					{
						localReport.add(new LogMessage(1014, signReason));
					}
					
					String signContact = profile.getContactInfo(signerIndex);
					if (null != signContact)
					{
						localReport.add(new LogMessage(1019, signContact));
					}
				}
				
				if (null != reason)
				{
					localReport.add(new LogMessage(1005, reason));
				}
				
				// True when no profile could be built. This flag is passed to every time stamp
				// verify call and selects the time-stamp-only status codes later.
				baseProfile = null == profile;

				if (!baseProfile)
                {
                    // The signing time from the signature replaces algCheckDate. If there is none,
                    // algCheckDate is kept and message 1001 is logged with code 5002 in place of a
                    // date.
                    dateOfValidation = profile.getTimestampDate(signerIndex);
					if (null == dateOfValidation)
					{
						dateOfValidation = algCheckDate;
						localReport.add(new LogMessage(1001, 5002));
					}
					else
                    {
						localReport.add(new LogMessage(1001, dateOfValidation));
                    }
                    
					if (profile.hasSealInfo(signerIndex))
					{
						localReport.add(new LogMessage(1025, profile.getSealInfo(signerIndex)));
					}
					String location = profile.getLocation(signerIndex);
					if (null != location)
					{
						localReport.add(new LogMessage(1026, location));
					}
					
					String cmt = profile.getComment(signerIndex);
					if (null != cmt)
					{
						localReport.add(new LogMessage(1027, cmt));
					}
				}
				// Records the moment of validation, independent of the date used for the checks.
				localReport.add(new LogMessage(1007, new Date()));
				
				// External signer certificates are handed to the profile before the signer
				// certificate is looked up. This lets getCertificateAt find a certificate that the
				// signature does not embed.
				if (null != externalSignerCertsOpt)
				{
					for (X509CertImpl externalSignerCert : externalSignerCertsOpt)
					{
						if (profile == null)
						{
							Logger.warn("External signer's certificate ignored as no signature was provided.");
						}
						else
						{
							profile.addSignerCertificate(externalSignerCert);
						}
					}
				}
				if (profile != null)
				{
					sigCert = profile.getCertificateAt(signerIndex);
				}
			}
			
			if (null != profile)
			{
				// Hash-index (V3) archive time stamps of this signer. Each one gets its own report
				// sublist, even when it cannot be checked.
				TimeStampToken[] archTs3v = profile.getHashIndexTimeStamps(signerIndex);
				if (null != archTs3v)
				{
                  for (int i = 0; i < archTs3v.length; i++)
                  {
					TimeStampToken timeStampToken = archTs3v[i];
					List<LogMessage> localSub = new ArrayList<LogMessage>();
					tsV3Reports.add(localSub);
					
					// These stamps cover the signed content, so without documentOpt they are only
					// reported as 5010 and stay unverified.
					if (null == documentOpt)
					{
						Logger.warn("Cannot validate the archive time stamp V3 since the signed content is not available.");
						localSub.add(new LogMessage(5010));
					}
					else
					{
						boolean valid;
						
						// Index i must still be consistent with the signature before the stamp's
						// hash is computed; otherwise the stamp is invalid without running time
						// stamp verification.
						if (!profile.validateHashIndex(signerIndex, i))
						{
							valid = false;
							Logger.warn("The archive time stamp V3 is not valid since its ATSHashIndexV3 is not valid. That means a part of the signature that was present when the archive time stamp was applied has been removed since that time.");
							localSub.add(new LogMessage(6044));
						}
						else
						{
							TimeStampInfo asTsInfo = new TimeStampInfo(timeStampToken);
							byte [] tsCertHashAlg = null;
							// The hash is computed for index i over the document, and verify gets
							// a null hash-algorithm argument and a fresh chain validator.
							byte [] hashValue = profile.computeHashForIndex(i, documentOpt, signerIndex);
							valid = asTsInfo.verify(
								tsCertHashAlg, hashValue, new Date(), reportProvider.createChainValidator(trustedCaId, connection), summaryCms, 
								detailCms, new ArrayList<AttributeCertificate>(), localSub, 60L, baseProfile, strictRevocationMode);
						}
						
						// The three inserts at index 0 run in reverse, so the sublist finally
						// reads 2018, then 4010 or 6045, then separator 14, then the verifier's
						// own messages.
						localSub.add(0, new LogMessage(14));
						localSub.add(0, new LogMessage(valid ? 4010 : 6045));
						localSub.add(0, new LogMessage(2018));
					}
                  }
				}
			}
			
			// collect all timestamps (attribute timestamps and document TS)
			LinkedList<TimeStampInfo> allTimeStamps = new LinkedList<TimeStampInfo>();
			if (null != profile)
			{
				// Time stamps attached to the signer are verified first, followed by any document
				// time stamp from the caller.
				TimeStampToken[] onlyTsValidInd = profile.getTimeStampTokens(signerIndex);
				if (null != onlyTsValidInd)
				{
					for (TimeStampToken ts : onlyTsValidInd)
					{
						allTimeStamps.add(new TimeStampInfo(ts));
					}
				}
			}
			if (null != documentTimeStampOpt)
			{
				allTimeStamps.add(new TimeStampInfo(new ByteArrayInputStream(documentTimeStampOpt)));
			}
			
			for (TimeStampInfo timeStamp : allTimeStamps)
			{
				List<LogMessage> localSub = new ArrayList<LogMessage>();
				timeStampReports.add(localSub);
				// A precomputed hash is used only when no document bytes are present.
				byte [] hashValue = (null == documentOpt) ? contentHashOpt : null;
				byte [] content = documentOpt;
				// When the signature carries certificates, the time stamp is checked against the
				// signer's signature value bytes instead of the document.
				if (profile != null && profile.hasCertificates())
				{
					content = profile.getSignatureBytes(signerIndex);
				}
				
				// This path is used only when neither document bytes nor a hash were supplied. The
				// hash then comes from documentSource and is computed with this time stamp's
				// digest algorithm when the source has none cached.
				if ((null == documentOpt) && (null == hashValue) && (null != documentSource))
				{
					// try to obtain the hash from the document source
					hashValue = documentSource.getHash();
					if (null == hashValue)
					{
						AlgorithmIdentifier tsDigestAlgId = timeStamp.getHashAlgorithm();
						if (null == tsDigestAlgId)
						{
							// Aborts the whole validation: the outer catch turns this into an
							// error status.
							throw new StatusException("Content time stamp has no algorithm identifier.");
						}
						Digest messageDigest = DigestFactory.getInstance(tsDigestAlgId.getAlgorithm());
						messageDigest.update(documentSource.getContent());
						hashValue = messageDigest.digest();
						// Storing the hash on the source means later time stamps in this loop take
						// it from getHash() and do not read the content again.
						documentSource.setHash(hashValue);// store for future use
					}
				}
				
				List<AttributeCertificate> attrCerts = new ArrayList<AttributeCertificate>();
				boolean valid = timeStamp.verify(
					content, hashValue, new Date(), reportProvider.createChainValidator(trustedCaId, connection), summaryCms, 
					detailCms, attrCerts, localSub, 60L, baseProfile, strictRevocationMode);
				
				// Without a profile, each time stamp's signer becomes the certificate to check, so
				// with several stamps the last one wins.
				if (null == profile)
				{
					// use the signing certificate of the time stamp if there is no signature
					sigCert = timeStamp.getSignerCertificate();
				}
				
				// Only a valid stamp sets the validation date in the no-profile case, again with
				// the last valid stamp winning.
				if (valid && (null == profile))
				{
					// use the TS time as signature date
					dateOfValidation = timeStamp.getTime();
				}
				localSub.add(0, new LogMessage(14));
				localSub.add(0, new LogMessage(valid ? 4008 : 6041));
				localSub.add(0, new LogMessage(2019));
			}
			
			if (null != profile)
			{
				// Queue of the bytes each archive time stamp must cover. It is filled in the same
				// order as allArchiveTimeStamps, so removeFirst below keeps each stamp paired with
				// its own data.
				LinkedList<byte[]> archiveDigestCtx = new LinkedList<byte[]>();
				TimeStampToken[] ats = profile.getArchiveTimeStamps(signerIndex);
				LinkedList<TimeStampInfo> allArchiveTimeStamps = new LinkedList<TimeStampInfo>();
				if (null != ats)
				{
					for (TimeStampToken tspAts : ats)
					{
						allArchiveTimeStamps.add(new TimeStampInfo(tspAts));
						// Each embedded archive stamp is checked against the encoded container.
						// For example, two embedded stamps and one caller stamp give the queue
						// [container, container, signature].
						archiveDigestCtx.add(profile.getEncodedContainer(signerIndex));
					}
				}
				if (null != archiveTimeStampOpt)
				{
					allArchiveTimeStamps.add(new TimeStampInfo(new ByteArrayInputStream(archiveTimeStampOpt)));
					// The caller-supplied archive stamp is checked against the raw signature
					// bytes.
					archiveDigestCtx.add(signature);
				}
				
				for (TimeStampInfo archiveTimeStamp : allArchiveTimeStamps)
				{
                    byte[] as_signature = archiveDigestCtx.removeFirst();
					List<LogMessage> localSub = new ArrayList<LogMessage>();
					archiveReports.add(localSub);
					
					List<AttributeCertificate> attrCerts = new ArrayList<AttributeCertificate>();
					boolean valid = archiveTimeStamp.verify(
							as_signature, null, new Date(), reportProvider.createChainValidator(trustedCaId, connection), summaryCms, 
							detailCms, attrCerts, localSub, 60L, baseProfile, strictRevocationMode);
					// Every valid archive stamp overwrites the validation date, so the last valid
					// one in list order is used, not the earliest.
					if (valid)
					{
						// use the TS time as signature date
						dateOfValidation = archiveTimeStamp.getTime();
					}
					
					localSub.add(0, new LogMessage(14));
					localSub.add(0, new LogMessage(valid ? 4002 : 6020));
					localSub.add(0, new LogMessage(2001));
				}
			}
			
			// check signing certificate and certification path
			if (null != sigCert)
			{
				// Chain output is collected in local lists and merged into summaryCms, detailCms
				// and report only after the signature itself has been verified.
				List<String> chainSummary2 = new ArrayList<String>();
				List<String> chainDetail = new ArrayList<String>();
				List<LogMessage> chainReport = new ArrayList<LogMessage>();
				
				chainCheckResult = checkSigner(sigCert, profile, signerIndex, 
					reportProvider, strictUsageCheck, allowLooseSignature, 
					treatUnqualifiedAsWarning, cadesProfile, treatNonSscdAsWarning, checkNonRepudiation, dateOfValidation, trustedCaId, chainSummary2, chainDetail, chainReport, connection);
				
				// If the chain check fails with -1 and the provider is enabled and not disabled,
				// the check is retried with a null CAdES profile. The same output lists are
				// reused, so messages from the first attempt stay in the report.
				if ((-1 == chainCheckResult.getStatus()) && reportProvider.isEnabled() && !reportProvider.isDisabled())
				{
					// try again without the CAdES profile
					chainCheckResult = checkSigner(sigCert, profile, signerIndex, 
							reportProvider, strictUsageCheck, allowLooseSignature, 
							treatUnqualifiedAsWarning, treatNonSscdAsWarning, checkNonRepudiation, dateOfValidation, trustedCaId, chainSummary2, chainDetail, chainReport, connection);
				}
				
				String errorDetail = "";
				boolean isErrorDetected = false;
				
				// verify the signature
				if (null != signature)
				{
					// A chain whose CA store entry is of the extended type turns off strict
					// revocation mode for the rest of this validation, including
					// allowNoOcspForSignCert.
					if (chainCheckResult.isExtended())
					{
						strictRevocationMode = false;
					}
					
					// Missing OCSP for the signing certificate is tolerated only in strict
					// revocation mode, and only for a qualified certificate or a qualified signer
					// type.
					boolean allowNoOcspForSignCert = strictRevocationMode & (sigCert.isQualified() || chainCheckResult.isQualifiedSignerInfo());
					// When the tolerance does not apply, an extra catalog text is inserted at two
					// places in the log line.
					String sealText = allowNoOcspForSignCert ? "" : MessageCatalog.getText(10270006) + " ";

					Logger.info(MessageCatalog.getText(13000086) + sealText + MessageCatalog.getText(13000087) + sealText +
						MessageCatalog.getText(13000088));
					try
					{
						Digest signAlg = null;
						try
						{
							// The digest is read for index 0 whatever signerIndex is. A failure
							// only drops the 1015 algorithm line and does not affect validity.
							signAlg = profile.getMessageDigest(0);
						}
						catch (Exception e)
						{
							Logger.warn("unable to get signing algorithm: " + e.getMessage());
						}
						
						// Signatures that carry certificates are verified as self-contained
						// through verifyAtTime. Others go through verifySignature with the
						// detached content, document source and content hash.
						if (profile.hasCertificates())
						{
							if (pdfSignature)
							{
								localReport.add(new LogMessage(32, 34));
							}
							else
							{
								if (legacySignature)
								{
									localReport.add(new LogMessage(32, 37));
								}
								else
								{
									if (XMLSig)
									{
										localReport.add(new LogMessage(32, 36));
									}
									else
									{
										localReport.add(new LogMessage(32, 31)); // encapsulated
									}
								}
							}
							
							byte[] contentOfSignature = profile.getEncodedData();
							// Reports -1 as the content size when the profile has no encoded data.
							localReport.add(new LogMessage(1008, Integer.toString((null == contentOfSignature) ? -1 : contentOfSignature.length))); // content size
							if (null != signAlg)
							{
								localReport.add(new LogMessage(1015, signAlg.getAlgorithmName())); // hash alg
							}
							
							// Verification uses the evidence record date as the reference time.
							// That date is null unless records were processed.
							boolean signatureEncapsulatedAndValid = profile.verifyAtTime(signerIndex, erDate
								, reportProvider.createChainValidator(trustedCaId, connection)
								, allowNoOcspForSignCert
								, false
								, localReport); 
							if (null == signatureValid)
							{
								signatureValid = signatureEncapsulatedAndValid;
							}
						}
						else
						{
							if (pdfSignature)
							{
								localReport.add(new LogMessage(32, 34));
							}
							else
							{
								if (legacySignature)
								{
									localReport.add(new LogMessage(32, 37));
								}
								else
								{
									if (XMLSig)
									{
										localReport.add(new LogMessage(32, 36));
									}
									else
									{
										localReport.add(new LogMessage(32, 30)); // detached
									}
								}
							}
							if (null != contentToSign)
							{
								localReport.add(new LogMessage(1008, Integer.toString(contentToSign.length))); // content size
							}
							if (null != signAlg)
							{
								localReport.add(new LogMessage(1015, signAlg.getAlgorithmName())); // hash alg
							}
							
							// For detached signatures, contentToSign, documentSource and
							// contentHashOpt are passed along together.
							boolean signatureInSignatureCMS = profile.verifySignature(signerIndex, contentToSign,
								documentSource, contentHashOpt, null,
								erDate, allowNoOcspForSignCert, localReport);
							if (null == signatureValid)
							{ 
								signatureValid = signatureInSignatureCMS;
							}
						}
					}

					catch (ValidationException ve)
					{
						// A ValidationException marks the signature invalid and sets
						// isErrorDetected, which can lead to status 10 later. Any other exception
						// reaches the outer catch.
						signatureValid = false;
						isErrorDetected = true;
						errorDetail = ve.getMessage(); 
					}
					
					try
					{
						Sha256Digest messageDigestForSha256 = new Sha256Digest();
						// The SHA-256 value logged as 1050 is taken over the whole signature for
						// the PDF, XML and legacy formats, and over the detached content
						// otherwise. With no content it is the digest of empty input.
						if (pdfSignature || XMLSig || legacySignature)
						{
							if (null != signature)
							{
								messageDigestForSha256.update(signature);
							}
						}
						else
						{
							if (null != contentToSign)
							{
								messageDigestForSha256.update(contentToSign);
							}
						}
						final byte[] message = messageDigestForSha256.digest();
						byte[] signatureValue = profile.getSignatureBytes(signerIndex);
						localReport.add(new LogMessage(1051, HexUtil.encode(signatureValue)));
						localReport.add(new LogMessage(1050, HexUtil.encode(message)));
					}
					catch (ParseException ex)
					{
						Logger.exception(ex);
						// A parse failure while reading the signature value counts as an invalid
						// signature.
						signatureValid = false;
					}
					// A CertificateCheckResult from the caller is used as is. Only a null one is
					// built here from the signer and signature data.
					if (null == checkResult)
					{
						final List<AbstractCertificate> attributeCertsA = new ArrayList<AbstractCertificate>();
						try
						{
							// The certificates returned by getRevocationsFor feed the liability
							// data of the result. Failure is rethrown as a StatusException and
							// ends validation.
							attributeCertsA.addAll(profile.getRevocationsFor(sigCert, signerIndex));
						}
						catch (Exception e)
						{
							throw new StatusException("Could not get attribute certificates of " + signerIndex + ". signer: " + e.toString(), e);
						}
						checkResult = buildCheckResult(sigCert, attributeCertsA);
						try
						{
							// A signing time that cannot be parsed is only logged; the result
							// keeps no signing time.
							checkResult.setSigningTime(profile.getTimestampDate(signerIndex));
						}
						catch (ParseException e)
						{
							Logger.exception(e);
						}
						
						if (profile instanceof PdfSignatureDocument)
						{
							// A signature validity that is still null is passed as false, so the
							// PDF info treats it as not valid.
							fillVisibleSignatureInfo(
								(PdfSignatureDocument)profile, checkResult, signerIndex, 
								(signatureValid == null) ? false : signatureValid);
						}
						else
						{
							checkResult.setVisibleContentChanged(false);
						}
						
						// The trusted-list flag is set only when an id is found and it is above
						// 10000: 10001 sets it, while 10000 or null do not.
						Long eidasTrustedListUsedId = SignatureValidator.findTrustedCaId(sigCert, Arrays.asList(chainCheckResult.getChain()));
						checkResult.setEidasTrustedListUsed(null != eidasTrustedListUsedId && eidasTrustedListUsedId > 10000L);
						// True only when every chain certificate after the first, except
						// self-signed ones, is embedded in the signature.
						checkResult.setCertChainFoundInSig(hasAllIntermediateCas(profile.getCertificates(signerIndex), Arrays.asList(chainCheckResult.getChain())));
						byte[][] ocspResponses = profile.getCrlDigests(signerIndex);
						// Set when the signature yields at least one entry from getCrlDigests.
						checkResult.setOcspRespFromSigUsed(null != ocspResponses && ocspResponses.length > 0);
					}
					// report the signature status
					boolean qualified = Boolean.TRUE.equals(checkResult.isQualified());
					boolean qualifiedAndSSCD = qualified && checkResult.isPrivKeyInQualifiedSignatureCreationDevice();
					boolean seal = checkResult.isSeal();
					boolean qzes = Boolean.TRUE.equals(checkResult.isQualifiedZertES());
					LogMessage qualifiedMessage;
					if (qualifiedAndSSCD)
					{
						if (qzes)
						{
							if (seal)
							{
								qualifiedMessage = new LogMessage(1066);
							}
							else
							{
								qualifiedMessage = new LogMessage(1065);
							}
						}
						else
						{
							if (seal)
							{
								qualifiedMessage = new LogMessage(1053);
							}
							else
							{
								qualifiedMessage = new LogMessage(1052);
							}
						}
					}
					else if (qualified)
					{
						if (seal)
						{
							qualifiedMessage = new LogMessage(1054);
						}
						else
						{
							qualifiedMessage = new LogMessage(1055);
						}
					}
					else
					{
						if (seal)
						{
							qualifiedMessage = new LogMessage(1056);
						}
						else
						{
							qualifiedMessage = new LogMessage(1057);
						}
					}
					// Summary lines get a color pair; the second color marks lines such as 1064
					// and 1059.
					qualifiedMessage.setColors("c8fdcd");
					localSummary2.add(qualifiedMessage);
					
					if (!checkResult.isVisibleContentChanged())
					{
						LogMessage warn = new LogMessage(1063);
						warn.setColors("c8fdcd");
						localSummary2.add(warn);
					}
					else
					{
						LogMessage warn = new LogMessage(1064);
						warn.setColors("dce455");
						localSummary2.add(warn);
					}
					if (!qzes)
					{
						if (checkResult.isEidasTrustedListUsed())
						{
							LogMessage warn = new LogMessage(1058);
							warn.setColors("c8fdcd");
							localSummary2.add(warn);
						}
						else
						{
							LogMessage warn = new LogMessage(1059);
							warn.setColors("dce455");
							localSummary2.add(warn);
						}
					}
					if (checkResult.isOcspRespFromSigUsed())
					{
						LogMessage warn = new LogMessage(1060);
						warn.setColors("c8fdcd");
						localSummary2.add(warn);
					}
					if (checkResult.isCertChainFoundInSig())
					{
						LogMessage warn = new LogMessage(1061);
						warn.setColors("c8fdcd");
						localSummary2.add(warn);
					}
					// 1062 is added in addition to 1060 and 1061 when both conditions hold.
					if (checkResult.isOcspRespFromSigUsed() && checkResult.isCertChainFoundInSig())
					{
						LogMessage warn = new LogMessage(1062);
						warn.setColors("c8fdcd");
						localSummary2.add(warn);
					}
				}
	
				// Only an explicit TRUE counts: null, which is left when no verification ran,
				// reads as invalid.
				final boolean validSignature = Boolean.TRUE.equals(signatureValid);

				String statusText = validSignature ? MessageCatalog.getText(90000076) : MessageCatalog.getText(10270002);

				// The error detail is empty unless a ValidationException supplied one.
				String summaryLine = statusText + MessageCatalog.getText(10050010) + sigCert.getSubjectName().getCommonName() + MessageCatalog.getText(10050011)
					+ (validSignature ? "" : (" " + errorDetail));
				summaryCms.add(summaryLine);
				
				if (null != signature)
				{
					if (profile instanceof ArchiveSignedData)
					{
						// The cast to ContentInfo relies on ArchiveSignedData being a ContentInfo.
						detailCms.add(((ContentInfo)profile).toDetailString("", false, false));
					}
					else
					{
						detailCms.add(profile.toString());
					}
					try
					{
						// An algorithm failure marks the signature invalid even after successful
						// verification, and logs 6040 with the exception text.
						profile.checkDefaultAlgorithm();
					}
					catch (Exception e)
					{
						signatureValid = false;
						summaryCms.add(MessageCatalog.getText(60006040) + " " + e.getMessage());
						localReport.add(new LogMessage(6040, e.getMessage()));
					}
					
					// contentToSign is set only in the CMS branch, so this comparison happens only
					// for an encapsulated CMS signature with a supplied document. It replaces any
					// earlier comparison result.
					if (profile.hasCertificates())
					{
						if (null != contentToSign)
						{
							if (!pdfSignature)
							{
								// compare the provided document with the encapsulated content
								pdfContentChanged = !Arrays.equals(contentToSign, profile.getEncodedData());
							}
						}
					}
					
					// pdfContentChanged is non-null only when documentOpt was supplied, so
					// documentOpt.length below is always available.
					if (null != pdfContentChanged)
					{
						if (pdfContentChanged)
						{
							// Changed content makes the signature invalid. Status -4 is reached
							// only when the signature also fails the earlier valid branches.
							signatureValid = false;
						}
						summaryCms.add(MessageCatalog.getText(10270005) + " " + (pdfContentChanged ? MessageCatalog.getText(10270006) : "") + " " + MessageCatalog.getText(10270007));
						localReport.add(new LogMessage(pdfContentChanged ? 6021 : 35));
						
						detailCms.add("Signed document of " + documentOpt.length + " bytes length.");
					}
				}
				
				if ((null != profile) && pdfSignature)
				{
					// Signature dictionary entries are read from the PDF revision; SubFilter is
					// decoded as UTF-8 and the text entries as ISO-8859-1.
					Revision signatureRevision = ((PdfSignatureDocument) profile).getRevision(signerIndex);
					// entries of the signature dictionary of the pdf document
					if (signatureRevision.hasEntry("SubFilter"))
					{
						localReport.add(new LogMessage(1024, signatureRevision.getEntry("SubFilter", "UTF-8")));
					}
					if (signatureRevision.hasEntry("Name"))
					{
						localReport.add(new LogMessage(1020, signatureRevision.getEntry("Name", "ISO-8859-1")));
					}
					if (signatureRevision.hasEntry("Reason"))
					{
						localReport.add(new LogMessage(1022, signatureRevision.getEntry("Reason", "ISO-8859-1")));
					}
					if (signatureRevision.hasEntry("Notarization"))
					{
						localReport.add(new LogMessage(1023, signatureRevision.getEntry("Notarization", "ISO-8859-1")));
					}
					if (signatureRevision.hasEntry("ContactInfo"))
					{
						localReport.add(new LogMessage(1021, signatureRevision.getEntry("ContactInfo", "ISO-8859-1")));
					}
					if (signatureRevision.hasEntry("Location"))
					{
						localReport.add(new LogMessage(1028, signatureRevision.getEntry("Location", "ISO-8859-1")));
					}
				}
				
				boolean ocspOK = true;
				// ocspOK starts true only when the chain status is 1 and key usage is valid. Later
				// revocation failures can only clear it.
				if ((chainCheckResult.getStatus() == 1) && chainCheckResult.isKeyUsageValid())
				{
					ocspOK = true;
				}
				else
				{
					ocspOK = false;
				}
				
				// The chain check output is merged only now, after the signature messages.
				summaryCms.addAll(chainSummary2);
				detailCms.addAll(chainDetail);
				report.addAll(chainReport);
				
				// check the attribute certificates and their chain certs
				boolean acInRevocationError = false;
				if (null != profile)
				{
					// Each certificate from getRevocationsFor gets heading 2003, chain validation,
					// and a revocation check of its chain.
					for (AttributeCertificate attributeCertificate : profile.getRevocationsFor(sigCert, signerIndex))
					{
						report.add(new LogMessage(2003));
						List<AbstractCertificate> attrCertChain = new ArrayList<AbstractCertificate>();
						
						if (reportProvider.createChainValidator(trustedCaId, connection).validateAttributeCertificate(
							attributeCertificate, dateOfValidation, summaryCms, detailCms, attrCertChain, report, strictUsageCheck, allowLooseSignature, treatUnqualifiedAsWarning, treatNonSscdAsWarning) != 1)
						{
							ocspOK = false;
						}
						
						// is the attribute certificate revoked?
						int reportOffset = report.size();
						List<LogMessage> subReportList = new ArrayList<LogMessage>();
						boolean ocspFound = false;
						
						// Revocation is checked only when an OCSP provider or a CRL source exists;
						// otherwise the section reports 5006.
						if ((null != revocationProvider) || (null != digestProviderXOpt))
						{
							if (attrCertChain.isEmpty())
							{
								Logger.warn("No CA cert is known for the attribute certificate -> no OCSP request possible");
							}
							else
							{
								// Checks each adjacent pair (subject, issuer), so the last chain
								// entry is never checked itself. A chain of three entries gives
								// two checks.
								for (int i = 0; i < attrCertChain.size() - 1; i++)
								{
									byte [] cachedOcspRespData = null;
									AbstractCertificate subject = attrCertChain.get(i);
									X509CertImpl issuer = (X509CertImpl)attrCertChain.get(i + 1);
									byte [] encodedCert = subject.getEncoded();
									
									Date dateOfValidation1;
									// Only the first entry is checked at the validation date;
									// later CA entries are checked at their issuer's notBefore.
									if (i > 0)
									{
										dateOfValidation1 = issuer.getNotBefore();
									}
									else
									{
										dateOfValidation1 = dateOfValidation;
									}
									Logger.info("Revocation in the attribute certificate chain will be checked for the date: " + dateOfValidation1);
									if (null != revocationProvider)
									{
										// An OCSP response from the provider comes first; the
										// profile's hashData result is used only when the provider
										// has none.
										cachedOcspRespData = revocationProvider.getOcspResponse(encodedCert);
									}
									if (null == cachedOcspRespData)
									{
										cachedOcspRespData = profile.hashData(encodedCert, signerIndex); // try to extract the cached ocsp response from the signature
									}
									
									CrlInfo crlRespBytesDer = null;
									if (null != digestProviderXOpt)
									{
										crlRespBytesDer = digestProviderXOpt.computeDigest(encodedCert);
									}
									List<LogMessage> ocspVerificationReport = new ArrayList<LogMessage>();
									
									// A found OCSP response takes precedence; the CRL result is
									// used only without one.
									if (null != cachedOcspRespData)
									{
										ocspVerificationReport.add(new LogMessage(2016));
										ocspFound = true;
										ReportGenerator ocspReportVerifier = reportProvider.createReportGenerator(connection);
										OcspResponseData ocspResponse = new OcspResponseData(cachedOcspRespData);
										ocspResponse.setValidationDate(dateOfValidation1);
										ocspResponse.setReport(ocspVerificationReport);
										try
										{
											ocspReportVerifier.checkRevocation(subject, issuer, ocspResponse.getResponse(), ocspResponse,
												reportProvider.createChainValidator(trustedCaId, connection), null, useNonce);
										}
										catch (Exception e)
										{
											// Status 308 from the checker always sets the
											// revocation error. Other failures set it only when
											// strictRevocationCheck is true.
											if ((e instanceof StatusException) && (((StatusException) e).getStatus() == 308))
											{
												Logger.warn("Attribute certificate is not valid: " + e.getMessage());
												acInRevocationError = true;
											}
											else
											{
												Logger.warn("The OCSP response for an attribute certificate cannot be evaluated: " + e.getMessage());
												Logger.exception(e);
												acInRevocationError |= strictRevocationCheck;
											}
										}
										List<String> attributeCertSummaryListSub = ocspResponse.getSummary();
										if (null != attributeCertSummaryListSub)
										{
											summaryCms.addAll(attributeCertSummaryListSub);
										}
									}
									else if (null != crlRespBytesDer)
									{
										// Any revocation date in the CRL data counts as revoked,
										// without comparing it to the validation date.
										boolean attrRevoked = crlRespBytesDer.getRevocationDate() != null;
										acInRevocationError = acInRevocationError | attrRevoked;
										ocspVerificationReport.add(new LogMessage(2017)); // crl
										ocspVerificationReport.add(new LogMessage( (attrRevoked) ? 6026 : 4004, crlRespBytesDer.getInfo()));
										ocspFound = true;
									}
									CollectionUtils.addAllTo(ocspVerificationReport, subReportList);
									// The error flag accumulates over all pairs and all attribute
									// certificates, so once set it keeps ocspOK false.
									ocspOK = ocspOK & !acInRevocationError;
								}
							}
						}
						
						// With no OCSP or CRL data for any pair, the section still reports heading
						// 2016 with 5006.
						if (!ocspFound)
						{
							subReportList.add(new LogMessage(2016));
							subReportList.add(new LogMessage(5006));
						}
						report.addAll(reportOffset, subReportList);
					}
				}
				
				// The revocation sublist for the signer chain is inserted at the current end of
				// the report.
				int reportOffset = report.size();
				
				List<LogMessage> subReportList = new ArrayList<LogMessage>();
				boolean ocspFound = false;
				boolean certificateRevokedThatWillInfluenceTheSignatureValidationOfTheRevocationCheckerIsStopped = false;
				
				if ((null != revocationProvider) || (null != digestProviderXOpt))
				{
					// The chain comes from checkSigner. A chain of one entry runs no pairs, so it
					// ends in the no-revocation-data branch below.
					AbstractCertificate[] chainOpt = chainCheckResult.getChain();
					if (chainOpt == null)
					{
						Logger.warn("No CA cert is known for the certificate -> no OCSP request possible");
					}
					else
					{
						for (int i = 0; i < chainOpt.length - 1; i++)
						{
							byte [] cachedOcspRespData = null;
							AbstractCertificate subject = chainOpt[i];
							X509CertImpl issuer = (X509CertImpl)chainOpt[i + 1];
							byte [] encodedCert = subject.getEncoded();
							
							if (null != revocationProvider)
							{
								cachedOcspRespData = revocationProvider.getOcspResponse(encodedCert);
							}
							if ((null == cachedOcspRespData) && (null != profile))
							{
								cachedOcspRespData = profile.hashData(encodedCert, signerIndex); // try to extract the cached ocsp response from the signature
							}
							
							CrlInfo crlRespBytesDer = null;
							if (null != digestProviderXOpt)
							{
								crlRespBytesDer = digestProviderXOpt.computeDigest(encodedCert);
							}
							List<LogMessage> ocspVerificationReport = new ArrayList<LogMessage>();
							
							if (null != cachedOcspRespData)
							{
								// Heading 2005 marks the signer certificate (index 0) and 2020
								// marks CA certificates.
								ocspVerificationReport.add(new LogMessage((0 == i ? 2005 : 2020)));
								ReportGenerator ocspReportVerifier = reportProvider.createReportGenerator(connection);
								OcspResponseData ocspResponse = new OcspResponseData(cachedOcspRespData);
								// Only the signer certificate's OCSP response is returned to the
								// caller and counts as found.
								if (0 == i)
								{
									ocspResponseOpt = ocspResponse;
									ocspFound = true;
								}
								
								Date dateOfValidation1 = dateOfValidation;
								if (i > 0)
								{
									dateOfValidation1 = issuer.getNotBefore();
								}
								Logger.info("Revocation in the signature certificate chain will be checked for the date: " + dateOfValidation1);
								ocspResponse.setValidationDate(dateOfValidation1);
								ocspResponse.setReport(ocspVerificationReport);
								try
								{
									ocspReportVerifier.checkRevocation(subject, issuer, ocspResponse.getResponse(), ocspResponse, reportProvider.createChainValidator(trustedCaId, connection), null, useNonce);
									if (0 == i)
									{
										// Index 1 is the first message after the heading added
										// above; when the response has a warning it is replaced by
										// 5005.
										ocspMessage = ocspVerificationReport.size() > 1 ? ocspVerificationReport.get(1) : null;
										if (ocspResponse.hasWarning())
										{
											ocspMessage = new LogMessage(5005);
										}
									}
								}
								catch (Exception e)
								{
									if ((e instanceof StatusException) && (((StatusException) e).getStatus() == 308))
									{
										Logger.warn("Certificate is not valid: " + e.getMessage());
										// Status 308 marks a revoked chain certificate, which
										// later gives status 7 for an otherwise valid signature.
										certificateRevokedThatWillInfluenceTheSignatureValidationOfTheRevocationCheckerIsStopped = true;
									}
									else
									{
										Logger.warn("The OCSP response cannot be evaluated: " + e.getMessage());
										Logger.exception(e);
										// Other checker failures count as revocation errors only
										// in strict revocation check mode.
										certificateRevokedThatWillInfluenceTheSignatureValidationOfTheRevocationCheckerIsStopped |= strictRevocationCheck;
									}
									if (0 == i)
									{
										// On failure the last message the checker logged becomes
										// the summary outcome.
										ocspMessage = (ocspVerificationReport.isEmpty()) ? null : ocspVerificationReport.get(ocspVerificationReport.size() - 1);
									}
								}
								List<String> ocspResponseSummaryListSub = ocspResponse.getSummary();
								if (null != ocspResponseSummaryListSub)
								{
									summaryCms.addAll(ocspResponseSummaryListSub);
								}
							}
							else if (null != crlRespBytesDer)
							{
								// As with attribute certificates, any revocation date in the CRL
								// data counts as revoked.
								boolean chainCertRevoked = crlRespBytesDer.getRevocationDate() != null;
								certificateRevokedThatWillInfluenceTheSignatureValidationOfTheRevocationCheckerIsStopped |= chainCertRevoked;
								ocspVerificationReport.add(new LogMessage(2007)); // crl
								LogMessage warn = new LogMessage(chainCertRevoked ? 6026 : 4004, crlRespBytesDer.getInfo());
								ocspVerificationReport.add(warn);
								// CRL data for the signer certificate also counts as found and
								// sets the summary message.
								if (0 == i)
								{
									ocspMessage = warn;
									ocspFound = true;
								}
							}
							CollectionUtils.addAllTo(ocspVerificationReport, subReportList);
							// Revocation errors are cumulative across the chain and clear ocspOK.
							ocspOK = ocspOK & !certificateRevokedThatWillInfluenceTheSignatureValidationOfTheRevocationCheckerIsStopped;
						}
					}
				}
				// No revocation data for the signer certificate adds 2005 and 5006 and sets 5006
				// as the summary message; ocspOK is not changed by this.
				if (!ocspFound)
				{
					subReportList.add(new LogMessage(2005));
					ocspMessage = new LogMessage(5006);
					subReportList.add(ocspMessage);
				}
				report.addAll(reportOffset, subReportList);
				
				// Signer certificate details are collected here and inserted at the head of the
				// report before the status is decided.
				List<LogMessage> certReport = new ArrayList<LogMessage>();
				certReport.add(new LogMessage(2004)); // certificate
				certReport.add(new LogMessage(1000, sigCert.getSubjectName().format(false)));
				if (sigCert.isSelfIssued())
				{
					certReport.add(new LogMessage(5007));
				}
				
				String country = sigCert.getSubjectName().getCountry();
				if (null != country)
				{
					certReport.add(new LogMessage(1016, country));
				}
				
				String state = sigCert.getSubjectName().getState();
				if (null != state)
				{
					certReport.add(new LogMessage(1017, state));
				}
				
				String locality = sigCert.getSubjectName().getLocality();
				if (null != locality)
				{
					certReport.add(new LogMessage(1030, locality));
				}
				
				String postalCode = sigCert.getSubjectName().getPostalCode();
				if (null != postalCode)
				{
					certReport.add(new LogMessage(1031, postalCode));
				}
				
				String organization = sigCert.getSubjectName().getOrganization();
				if (null != organization)
				{
					certReport.add(new LogMessage(1032, organization));
				}
				
				String orgUnit = sigCert.getSubjectName().getOrganizationalUnit();
				if (null != orgUnit)
				{
					certReport.add(new LogMessage(1033, orgUnit));
				}
				
				String title = sigCert.getSubjectName().getTitle();
				if (null != title)
				{
					certReport.add(new LogMessage(1034, title));
				}
				
				String serialNumber = sigCert.getSubjectName().getSerialNumber();
				if (null != serialNumber)
				{
					certReport.add(new LogMessage(1035, serialNumber));
				}
				
				PersonalAttributes personalAttributes = sigCert.getPersonalAttributes();			
				if (null != personalAttributes)
				{
					Date dob = personalAttributes.getDateOfBirth();
					if (null != dob)
					{
						// Date of birth is printed day first, as two-digit day, two-digit month
						// and four-digit year.
						SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
						certReport.add(new LogMessage(1036, format.format(dob)));
					}
					
					String cob = personalAttributes.getPlaceOfBirth();
					if (null != cob)
					{
						certReport.add(new LogMessage(1037, cob));
					}
					
					String gender = personalAttributes.getGender();
					if (null != gender)
					{
						certReport.add(new LogMessage(1038, gender));
					}
					
					String nationality = personalAttributes.getCountryOfCitizenship();
					if (null != nationality)
					{
						certReport.add(new LogMessage(1039, nationality));
					}
				}
				
				String cps = sigCert.getCps();
				if (null != cps)
				{
					certReport.add(new LogMessage(1012, cps));
				}
				
				String admission = sigCert.getAdmission();
				if (null != admission)
				{
					certReport.add(new LogMessage(1018, admission));
				}

				// Key usage is invalid when the keyUsage extension appears more than once, or when
				// it has neither the digitalSignature bit nor the nonRepudiation bit.
				if (!chainCheckResult.isKeyUsageValid())
				{
					Logger.error("Certificate of the signer does not have the required key usage bits for signature creation.");
					certReport.add(new LogMessage(6031));
				}
				
				// the qualification result is kept in the cadesProfile parameter
				if (ocspOK)
				{
					// From here cadesProfile holds the qualification result. It is reset only when
					// ocspOK; otherwise it keeps the caller's value, and a null value skips the
					// 1010 message.
					cadesProfile = sigCert.isQualified();
					
					if (null != chainCheckResult.getSignatureLevel())
					{
						// The level selects catalog text 10100000 plus the level; level 3, for
						// example, reads text 10100003. Levels 0, 1, 3 and 6 count as qualified
						// when the certificate itself is not.
						int signatureLevel = chainCheckResult.getSignatureLevel();
						String signatureLevelText = MessageCatalog.getText(10100000 + signatureLevel);
						certReport.add(new LogMessage(1002, signatureLevelText));
						if (!cadesProfile)
						{
							cadesProfile = (0 == signatureLevel)
							|| (1 == signatureLevel)
							|| (3 == signatureLevel)
							|| (6 == signatureLevel);
						}
					}
				}
				
				if (Boolean.FALSE.equals(cadesProfile))
				{
					certReport.add(new LogMessage(1010)); // not qualified
					if (treatUnqualifiedAsWarning)
					{
						// Arms the 6030 override of the overall status.
						treatUnqualifiedTrennscharf = true;
					}
				}
				if (!sigCert.isKeyInSscd())
				{
					certReport.add(new LogMessage(1040));
					if (treatNonSscdAsWarning)
					{
						// Arms the 6051 override, which also adds 6052 to the report.
						treatNonSscdAsWarningTrennscharf = true;
					}
				}
				
				if (null != profile)
				{
					String[] claimedSignerAttributes = profile.getAttributeStrings(signerIndex);
					if (null != claimedSignerAttributes)
					{
						// An empty attribute array is reported as 5008; a null array reports
						// nothing.
						if (claimedSignerAttributes.length < 1)
						{
							certReport.add(new LogMessage(5008));
						}
						for (String attribute : claimedSignerAttributes)
						{
							certReport.add(new LogMessage(5003, attribute));
						}
					}
					
					report.addAll(0, certReport);
					
					boolean documentContentChanged = false;
					if (null != pdfContentChanged)
					{
						documentContentChanged = pdfContentChanged;
					}
					boolean signatureValidated = Boolean.TRUE.equals(signatureValid);

					// Order matters. A valid signature with any revocation error gives 7.
					// Otherwise valid with ocspOK gives 1, and valid with validateReport false
					// gives 3. An invalid signature gives -4 for changed content, 10 after a
					// ValidationException, and 2 otherwise.
					if (signatureValidated && (certificateRevokedThatWillInfluenceTheSignatureValidationOfTheRevocationCheckerIsStopped || acInRevocationError))
					{
						status = 7;
					}
					else if (signatureValidated && ocspOK)
					{
						status = 1;
					}
					else if (signatureValidated && !validateReport)
					{
						status = 3;
					}
					else if (documentContentChanged)
					{
						status = -4;
					}
					else if (isErrorDetected)
					{
						status = 10;
					}
					else
					{
						status = 2;
					}
				}
				else
				{
					report.addAll(0, certReport);
					
					boolean signatureValidated = Boolean.TRUE.equals(signatureValid);
					// Without a profile, a supplied document time stamp decides between 13 and 14.
					// Otherwise only valid results set 4 or 5, and an invalid one leaves status at
					// -1.
					if (null != documentTimeStampOpt)
					{
						status = signatureValidated ? 13 : 14;
					}
					else if (signatureValidated && ocspOK)
					{
						status = 4;
					}
					else if (signatureValidated && !validateReport)
					{
						status = 5;
					}
				}
			}
			else
			{
				// No signer certificate was found; only the evidence record outcome decides the
				// status.
				if (evidenceRecordValidated)
				{
					status = 11;
				}
				else
				{
					status = 12;
				}
			}
			
		}
		catch (Exception e)
		{
			Logger.exception(e);

			if (e instanceof CertificateException2)
            {
                // The exception's details are returned to the caller as detailMessage.
                detailMessage = ((CertificateException2)e).getDetails();
                status = -8;
            }
            else
            {
                if (e instanceof OffsetParseException)
                {
                    // The parser's offset becomes the status. Unless it equals one of the switch
                    // cases, it maps to 6022 through the default.
                    status = ((OffsetParseException)e).getOffset();
                }
                else
                {
                    status = -2;
                }
            }
		}
		
		// Evidence record messages are appended before the index-0 inserts below, so they end up
		// after the signer sections.
		if (null != evidenceRecordReport)
		{
			report.add(new LogMessage(14));
			CollectionUtils.addAllTo(evidenceRecordReport, report);
		}
		
		// The inserts at index 0 that follow push earlier content down. The final head order is
		// 3000, 2006, the overall status, the summary block, localSummary and then localReport.
		report.addAll(0, localReport);
		if (null != localSummary)
		{
			report.add(0, new LogMessage(14));
			report.add(0, localSummary);
			report.add(0, new LogMessage(14));
		}
		if (null != ocspMessage)
		{
			// The signer certificate's revocation outcome becomes the last line of the summary
			// block.
			localSummary2.add(ocspMessage);
		}
		if (!localSummary2.isEmpty())
		{
			report.add(0, new LogMessage(14));
			report.addAll(0, localSummary2);
			report.add(0, new LogMessage(14));
		}

		report.add(0, new LogMessage(2006));
		
		int overallStatus;
		
		// Status 2, 3, -1, -2 and -4 have no case and fall to the default 6022. Statuses -8 and 10
		// share 6027.
		switch (status)
		{
			case -8:
			case 10:
				overallStatus = 6027;
				break;
			case 1:
				overallStatus = 4001;
				break;
			case 4:
				overallStatus = 4003;
				break;
			case 5:
				overallStatus = 6022;
				break;
			case 7:
				overallStatus = 6025;
				break;
			case 11:
				overallStatus = 4007;
				break;
			case 12:
				overallStatus = 6038;
				break;
			case 13:
				overallStatus = 4008;
				break;
			case 14:
				overallStatus = 6041;
				break;
			default:
				overallStatus = 6022;
				break;
		}
		
		// config settings may overrule the overall validity status
		if (treatUnqualifiedTrennscharf)
		{
			overallStatus = 6030;
		}
		if (treatNonSscdAsWarningTrennscharf)
		{
			overallStatus = 6051;
		}
		
		if ((null != chainCheckResult) && chainCheckResult.isNonRepudiationMissing())
		{
			overallStatus = 6032;
		}
		
		// Index 1 places the overall status right after heading 2006. With 6051, message 6052 goes
		// in front of it at index 1.
		report.add(1, new LogMessage(overallStatus));
		if (overallStatus == 6051)
		{
			report.add(1, new LogMessage(6052));
		}

		// Time stamp sections come last, in the order hash-index, content/document, archive.
		for (List<LogMessage> localSub : tsV3Reports)
		{
			report.addAll(localSub);
		}
		for (List<LogMessage> localSub : timeStampReports)
		{
			report.addAll(localSub);
		}
		for (List<LogMessage> localSub : archiveReports)
		{
			report.addAll(localSub);
		}
		report.add(new LogMessage(14));
		report.add(new LogMessage(1009));
		// 3000 is inserted last, so it becomes the first message of the report.
		report.add(0, new LogMessage(3000));
		
		// The signature level is null when no chain check ran.
		Integer chainCheckXX = (chainCheckResult == null) ? null : chainCheckResult.getSignatureLevel();
		return new SignatureResult(
			status, summaryCms, detailCms, 
			report, ocspResponseOpt, chainCheckXX,
			detailMessage);
	}
	
	/**
	 * Check the signer certificate and its chain without a CAdES profile.
	 * @return a result object including status and the certificate chain.
	 */
	private static ChainCheckResult checkSigner(
		final X509CertImpl signerCert, 
		Profile profile,
		int signerIndex,
		final ReportValidatorProvider reportProvider,
		final boolean strictUsageCheck, boolean allowLooseSign,
		final boolean treatUnqualifiedAsWarning,
		final boolean treatNonSscdAsWarning,
		final boolean checkNonRepudiation, Date validationDate, Long trustedCaId, 
		final List<String> summaryCert, 
		final List<String> detailCert, 
		final List<LogMessage> sumReport,
		final Connection connection)
		throws StatusException, ParseException
	{
		// Passes a null cadesProfile to the full overload; validate uses this for the retry after
		// a failed chain check.
		return checkSigner(signerCert, profile, signerIndex, reportProvider, strictUsageCheck, allowLooseSign, 
			treatUnqualifiedAsWarning, null, treatNonSscdAsWarning, checkNonRepudiation, validationDate, trustedCaId, 
			summaryCert, detailCert, sumReport, connection);
	}

	/**
	 * Check the signer certificate and its chain.
	 * @param cadesProfile The CAdES profile to be used or null.
	 * @param checkNonRepudiation flag a signer certificate without the nonRepudiation key usage.
	 * @return a result object including status and the certificate chain.
	 */
	private static ChainCheckResult checkSigner(
		final X509CertImpl signerCert, 
		Profile profile,
		int signerIndex,
		final ReportValidatorProvider reportProvider,
		final boolean strictUsageCheck,
		final boolean allowLooseSign, 
		final boolean treatUnqualifiedAsWarning,
		final Boolean cadesProfile, 
		final boolean treatNonSscdAsWarning,
		final boolean checkNonRepudiation,
		Date validationDate,
		Long trustedCaId, 
		final List<String> summaryCert, 
		final List<String> detailCert, 
		final List<LogMessage> sumReport,
		final Connection connection)
		throws StatusException, ParseException
	{
		if (null != sumReport)
		{
			// A null sumReport skips the heading; it is passed on to validateChain unchanged.
			sumReport.add(new LogMessage(2002));
		}
		
		// Despite its name, this flag is true when the digitalSignature or nonRepudiation bit is
		// set, and it stays true when there is no keyUsage extension.
		boolean nonRepudiationInKeyUsage = true;
		// Starts as the caller's option and is cleared only by a present nonRepudiation bit. With
		// checkNonRepudiation true and no keyUsage extension, it stays true and triggers 6032.
		boolean nonRepudiationMissing = checkNonRepudiation;
		CertificateExtension[] keyUsages = signerCert.getExtensions(Asn1ObjectId.forId(Asn1ObjectId.KEY_USAGE));
		
		if (keyUsages != null)
		{
			// More than one keyUsage extension makes key usage invalid and leaves
			// nonRepudiationMissing at the option's value.
			if (1 != keyUsages.length)
			{
				Logger.error("Certificate of the signer contains several keyUsage extensions.");
				nonRepudiationInKeyUsage = false;
			}
			else
			{
				// The cast assumes the single keyUsage extension is a KeyUsageExtension.
				KeyUsageExtension value = (KeyUsageExtension) keyUsages[0];
				// is digitalSignature or nonRepudiation bit set?
				nonRepudiationInKeyUsage = value.getDigitalSignature() || value.getNonRepudiation();
				nonRepudiationMissing &= !value.getNonRepudiation();
			}
		}
		
		List<AbstractCertificate> certChain = new ArrayList<AbstractCertificate>();
		// now check the certificate chain
		CertChainValidator2 vp = reportProvider.createChainValidator(trustedCaId, connection);
		if (null == vp) throw new StatusException("cert chain validator is null");
		if (profile != null)
		{
			// Certificates embedded in the signature are offered to the validator so it can build
			// a chain from them.
			vp.addCertificates(profile.getCertificates(signerIndex));
		}
		// The validator fills certChain; its returned status reaches the caller through
		// ChainCheckResult.getStatus.
		int status = vp.validateChain(signerCert, validationDate, summaryCert, detailCert, 
			certChain, sumReport, strictUsageCheck, allowLooseSign, treatUnqualifiedAsWarning, cadesProfile, treatNonSscdAsWarning);
		AbstractCertificate [] chain = certChain.toArray(new AbstractCertificate[0]);
		
		boolean isQualifiedSignerInfo = false;
		boolean isExtended = false;
		Integer signatureLevel = null;
		// The signature level is the CA store index of the first issuer the store knows, searching
		// from the start of the chain. The last entry's issuer is not looked up.
		if (!signerCert.isTestCertificate())
		{
			for (int i = 0; i < chain.length - 1; i++)
			{
				CertId2 naturalKey = new CertId2(chain[i].getIssuerName(), null);
				signatureLevel = vp.getCaCerts().getIssuerIndex(naturalKey);
				if (null != signatureLevel)
				{
					// Qualified and extended types are derived from that same level value.
					isQualifiedSignerInfo = CaCertStore.isQualifiedType(signatureLevel.intValue());
					isExtended = CaCertStore.isExtendedType(signatureLevel.intValue());
					break;
				}
			}
		}
		else
		{
			// Test certificates skip the lookup, get level 8, and are never marked qualified or
			// extended.
			Logger.warn("Signature certificate seems to be a Medisign TEST certificate.");
			signatureLevel = 8;
		}
		
		// Constructor arguments are positional and must keep this order.
		return new ChainCheckResult(nonRepudiationInKeyUsage, nonRepudiationMissing, status, isQualifiedSignerInfo, isExtended, chain, signatureLevel);
	}

	/**
	 * Returns the trusted CA id of the first X509CertImpl in the chain that has one, falling back
	 * to the signer certificate. It returns null when none has an id.
	 */
	public static Long findTrustedCaId(final AbstractCertificate signerCert, final List<AbstractCertificate> certChain)
	{
		Long trustedCaId = null;

		// The loop stops at the first non-null id, so later chain entries are never consulted.
		for (int i = 0; (null == trustedCaId) && (i < certChain.size()); i++)
		{
			AbstractCertificate caCert = certChain.get(i);
			if (caCert instanceof X509CertImpl)
			{
				trustedCaId = ((X509CertImpl)caCert).getTrustedCaId();
			}
		}
		if ((null == trustedCaId) && (signerCert instanceof X509CertImpl))
		{
			// take the trusted CA id from the signer cert
			trustedCaId = ((X509CertImpl)signerCert).getTrustedCaId();
		}
		if (null == trustedCaId)
		{
			Logger.warn("The trustedCaId of each certificate in the chain is null.");
		}
		return trustedCaId;
	}
	
	/**
	 * Builds a fresh CertificateCheckResult from the signer certificate and its attribute
	 * certificates. Subject, signer name, qualification, SSCD and seal fields are set only for an
	 * X509CertImpl.
	 */
	public static CertificateCheckResult buildCheckResult(
		AbstractCertificate sigCert, 
		List<AbstractCertificate> attrCerts)
	{
		CertificateCheckResult result = new CertificateCheckResult();
		
		result.setIssuer(sigCert.getIssuerName().getName());
		
		if (sigCert instanceof X509CertImpl)
		{
			result.setSubject(((X509CertImpl) sigCert).getSubjectName().getName());
			result.setSignersName(((X509CertImpl) sigCert).getSubjectName().getSignerName());
			// Records TRUE or null, never FALSE, so readers must use Boolean.TRUE.equals.
			result.setQualified((sigCert.isQualified()) ? Boolean.TRUE : null);
			// Qualification for the "CH" country code is stored separately from general
			// qualification.
			result.setQualifiedZertES(sigCert.getQualifiedForCountry("CH"));
			result.setPrivKeyInQualifiedSignatureCreationDevice(sigCert.isKeyInSscd());
			result.setSeal(sigCert.isSeal());
		}

		result.setSerialNumber(sigCert.getSerialNumber().toString());
		result.setValidNotBefore(sigCert.getNotBefore());
		result.setValidNotAfter(sigCert.getNotAfter());

		// Fill in the liability limitations (if any).
		boolean liabilityIsLimited = false;
		CertificateExtension[] limit = sigCert.getExtensions(Asn1ObjectId.forId(Asn1ObjectId.LIABILITY_FLAG));
		if (null != limit)
		{
			for (CertificateExtension qcStatement : limit)
			{
				// Any liability flag extension with value true marks liability as limited; the
				// cast assumes each of these extensions is a BooleanAttributeValue.
				liabilityIsLimited |= ((BooleanAttributeValue)qcStatement).getValue();
			}
		}
		List<String> liabilityLimitations = new ArrayList<String>();

		// Limit values and restrictions are added as their string form, without marking liability
		// as limited by themselves.
		CertificateExtension[] qcStatements = sigCert.getExtensions(Asn1ObjectId.forId(Asn1ObjectId.LIABILITY_LIMIT_VALUE));
		if ((null != qcStatements))
		{
			for (CertificateExtension qcStatement : qcStatements)
			{
				liabilityLimitations.add(qcStatement.toString());
			}
		}
		CertificateExtension[] restrictions = sigCert.getExtensions(Asn1ObjectId.forId(Asn1ObjectId.LIABILITY_RESTRICTION));
		if ((null != restrictions))
		{
			for (CertificateExtension qcStatement : restrictions)
			{
				liabilityLimitations.add(qcStatement.toString());
			}
		}
		// each attribute certificate limits the liability
		if (attrCerts != null)
		{
			// Each attribute certificate both marks liability as limited and adds its description;
			// the cast assumes these are AttributeCertificate instances.
			for (AbstractCertificate trustAttribute : attrCerts)
			{
				liabilityIsLimited = true;
				liabilityLimitations.add(((AttributeCertificate) trustAttribute).getDescription());
			}
		}
		result.setLiabilityLimits(liabilityLimitations.toArray(new String[0]));
		result.setLiabilityIsLimited(liabilityIsLimited);
		
		return result;
	}

	/**
	 * Copies page, rectangle, version and time-stamp-only data of a PDF signer's revision into the
	 * result. validate passes the signature's validity as visibleCertChanged.
	 */
	public static void fillVisibleSignatureInfo(
		PdfSignatureDocument profile, 
		CertificateCheckResult result, 
		final int signerIndex,
		boolean visibleCertChanged)
		throws StatusException
	{
		Revision signatureRevision = profile.getRevision(signerIndex);
		result.setPageIndex(signatureRevision.getPageIndex());
		result.setSignatureRect(signatureRevision.getSignatureRect());
		// The signature covers all document versions only when the flag is true and the revision
		// spans the whole document.
		result.setRefersToAllDocVersions(visibleCertChanged && signatureRevision.coversWholeDocument());
		try
		{
			int versionNumber = signatureRevision.getDocumentVersion();
			result.setPdfDocumentVersion(versionNumber);
			// Content counts as changed when the flag is false or a later signature exists for
			// this document version.
			result.setVisibleContentChanged(!visibleCertChanged || profile.hasLaterSignature(versionNumber));
		}
		catch (ParseException e)
		{
			// A version parse failure becomes a StatusException naming the signer index.
			throw new StatusException("Cannot check pdf document version for content changes in signature of " + signerIndex + ". signer: " + e, e);
		}
		result.setTimestampOnly(signatureRevision.isTimestampOnly());
	}

	/**
	 * Reports whether every chain certificate after index 0 is either embedded in the signature or
	 * self-signed. A null certificate array gives false.
	 */
	public static boolean hasAllIntermediateCas(X509CertImpl[] cmsCerts, List<AbstractCertificate> certChain)
	{
		if (null == cmsCerts)
		{
			return false;
		}
		// Membership relies on X509CertImpl equality and hashing.
		Set<X509CertImpl> certHashSet = new HashSet<X509CertImpl>(cmsCerts.length);
		certHashSet.addAll(Arrays.asList(cmsCerts));
		
		boolean hasCas = true;
		
		// Continues after the first miss, so each missing intermediate is logged. For example, the
		// chain [signer, intermediate, self-signed root] with only the intermediate embedded gives
		// true.
		for (int i = 1 /* skip the signing cert*/; i < certChain.size(); i++)
		{
			X509CertImpl cert = (X509CertImpl) certChain.get(i);
			// if the cert is neither directly included in the signature nor a self signed one
			if (!certHashSet.contains(cert) && !cert.isSelfSigned())
			{
				hasCas = false;
				Logger.notice("The intermediate CA certificate of " + cert.getSubjectText() + " was not found in the checked signature. The signature should be replaced with the augmented signature which will be returned from this process. Otherwise this signature is not suitable for long term validation.");
			}
		}
		return hasCas;
	}

	/**
	 * Generate an HTML report from log messages
	 * @param messages a list of log messages
	 * @param language language code
	 * @return HTML
	 */
	public static String generateHtmlReport(List<LogMessage> messages, String language)
	{
		// Renders messages in order: empty-line messages close the open table, headings become H2
		// or H3, and all others become table rows.
		Logger.info("Generating a verification report in HTML format.");
		
		final String fontStart = "<FONT face=Arial,Helvetica,Verdana>";
		final String fontEnd = "</FONT>";
		
		StringBuilder result = new StringBuilder();
		
		result.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\r\n");
		result.append("\"http://www.w3.org/TR/html4/loose.dtd\">\r\n");
		result.append("<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
		result.append("<title>").append(MessageCatalog.getText(60006023)).append("</title>");
		result.append("</head><body>").append(fontStart).append("\r\n");
		
		boolean insideTable = false;
		boolean isDetail = false;
		
		for (LogMessage msg : messages)
		{
			// Null entries are skipped after logging, so one bad entry does not stop the report.
			if (null == msg)
			{
				Logger.error("VerificationReport.generate, verify message is null!");
				continue;
			}
			
			if (msg.isEmptyLine())
			{
				// An empty line outside a table emits nothing; inside one it ends the table and
				// adds a line break.
				if (insideTable)
				{
					closeTable(result);
					insideTable = false;
					isDetail = false;
					result.append("<br>\r\n");
				}
				continue;
			}
			
			if (msg.isHeading())
			{
				if (insideTable)
				{
					closeTable(result);
					insideTable = false;
					isDetail = false;
				}
				// '2' or '3' as heading level
				final int hLevel = msg.isSummary() ? 50 : 51;
				final String header2 = msg.getDescription(language);
				// Heading text and description are inserted without HTML escaping.
				result.append("<H").append((char) hLevel).append(">").append(msg.getMessage(language));
				if (header2 != null)
				{
					result.append(header2);
				}
				result.append("</H").append((char) hLevel).append(">\r\n");
				continue;
			}
			// ...normal message
			String header = msg.getMessage(language);
			String detail = msg.getDescription(language);
			// Once a row in the current table has a detail column, later rows without one put
			// their text in the second column and leave the first empty.
			if (isDetail && (null == detail))
			{
				detail = header;
				header = "";
			}
			if (!insideTable)
			{
				openTable(result);
				insideTable = true;
			}
			
			result.append("<tr>\r\n");
			// first column
			result.append("\t<td ");
			result.append("bgcolor=\"#").append(msg.getDefaultBackgroundColor()).append("\"");
			
			// Rows without detail get a single cell with no width; rows with detail split 40 to
			// 60.
			result.append((null == detail) ? ">" : " width=\"40%\">");
			result.append(fontStart);
			// Header text is inserted unescaped; only the detail text goes through escapeHtml.
			result.append(header);
			result.append(fontEnd);
			result.append("</td>\r\n");
			
			if (null != detail)
			{
				// second column
				result.append("\t<td ");
				result.append("bgcolor=\"#").append(msg.getDefaultForegroundColor()).append("\" width=\"60%\">");
				
				final String htmlSafeDetail = StringUtils.escapeHtml(detail);
				
				result.append(fontStart);
				result.append(htmlSafeDetail);
				result.append(fontEnd);
				result.append("</td>\r\n");
				// Stays set until the table closes, which controls the layout of the rows that
				// follow.
				isDetail = true;
			}
			result.append("</tr>\r\n");
		}
		
		// Closes a table left open by the last messages.
		if (insideTable)
		{
			closeTable(result);
		}
		
		result.append("</FONT></body></html>\r\n");
		
		return result.toString();
	}

	private static void openTable(StringBuilder builder)
	{
		builder.append("<table border=\"0\" rules=\"none\" cellpadding=\"1\" width=\"100%\">\r\n");
	}

	private static void closeTable(StringBuilder builder)
	{
		builder.append("</table>\r\n");
	}
	
	/**
	 * Append the messages of srcList to appendTo, skipping the messages 1009 and 3000
	 * and, for a nonzero countersignature index, the summary messages.
	 * @param appendTo A list that shall receive the messages.
	 * @param srcList Message source.
	 * @param countersignatureIndex The index of the countersignature.
	 * @param numberOfCountersignatures The number of countersignatures in the signature.
	 */
	public static void copyReportMessages(
		List<LogMessage> appendTo,
		List<LogMessage> srcList, 
		int countersignatureIndex, 
		int numberOfCountersignatures)
	{
		// Either list being null makes this a no-op.
		if ((srcList == null) || (appendTo == null))
		{
			return;
		}
		LOOP:
		for (LogMessage msg : srcList)
		{
			// For any countersignature index other than 0, summary messages are left out.
			if (countersignatureIndex != 0 && msg.isSummary())
			{
				continue;
			}
			int msgN = msg.getCode();
			switch (msgN)
			{
				case 1009:
				case 3000:
					continue LOOP;
				case 2006:
					// The label counts down from the total: with 3 countersignatures and index 1,
					// the text is (3 - 1) + " / " + 3, that is "2 / 3".
					msg = new LogMessage(2012,
						numberOfCountersignatures - countersignatureIndex + " / " + numberOfCountersignatures);
					break;
				case 2000:
					msg = new LogMessage(2013,
						numberOfCountersignatures - countersignatureIndex + " / " + numberOfCountersignatures);
					break;
			}
			// All other messages are copied unchanged.
			appendTo.add(msg);
		}
	}
}
