/*
 * Builds and reads OCSP responses as ASN.1 trees: an outer sequence holds a status enumeration
 * and, when the status is successful, a [0] wrapper with the response type OID and the basic
 * response as an octet string. To build a response, use the responder-based constructor, which
 * lays out the tbsResponseData, signature algorithm and [0] certificate envelope but no signature;
 * callers can get the hash to sign from computeTbsHash and must then call setSignature. The byte,
 * stream and sequence constructors go the other way and call parseResponse, which fills the same
 * fields, picks a digest from the signature algorithm and computes tbsHash. verifySignature then
 * checks that hash against the stored signature with RSA (PKCS#1 or PSS) or ECDSA (DER-encoded or
 * plain r||s) and checks the algorithm constraints at the producedAt time.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * Response object that is itself an ASN.1 value: every AsnEncodable method delegates to the outer
 * response sequence, so the encoded form is exactly that tree.
 */
public class OcspResponse extends AsnObject implements AsnEncodable {
	/**
	 * Values of the responseStatus enumeration; getResponseStatusText maps the same numbers to
	 * text, and parseResponse only goes on parsing when the value is 0.
	 */
	public static int statusSuccessful = 0;
	public static int statusMalformed = 1;
	public static int statusInternalError = 2;
	public static int statusTryLater = 3;
	// Status value 4 is not used.
	public static int statusSigRequired = 5;
	public static int statusUnauthorized = 6;

	// The whole OCSP response.
	private Asn1Sequence response;
	// The tbsResponseData as a Sequence including tag and length octets.
	private Asn1Sequence tbsData;
	// The responderID.
	private DistinguishedName responderId;
	// The time this OCSP response was produced.
	private Asn1Time producedAt;
	// The signature algorithm OID of this OCSP response.
	private Asn1ObjectId hashAlgOid;
	// The signing certificate of an OCSP response.
	private X509CertImpl signingCert;
	// The signature of the OCSP response.
	private byte[] signature;
	// The algorithm to compute the (TBS) hash.
	private Digest digestCalculator;
	// The parameters for the RSA PSS algorithm.
	private RsaPssParams pssParams;
	// The hash value of the tbsResponseData.
	private byte[] tbsHash;
	// The OCSP response status.
	private AsnEnumerated responseStatus;
	// The OID of the response type.
	private Asn1ObjectId responseType;
	/**
	 * Sequence holding the response type OID and then, once signed or parsed, the octet string
	 * that wraps the encoded basic response; null for parsed responses whose status is not
	 * successful.
	 */
	private Asn1Sequence responseBytes;
	// The version of the response data (tag [0] in ASN.1)
	// If the tag is not available, the default value is 1.
	private int tbsVersion;
	// The ResponderID alternatives tag.
	private int responderIdTag;
	// ResponderID by key hash.
	private AsnOctetString responderKeyHash;
	/**
	 * Certificates carried in the [0] envelope; for built responses the responder certificate is
	 * not part of this array even though it is encoded first in the envelope.
	 */
	private X509CertImpl[] certs;
	/**
	 * Sequence of encoded single responses inside tbsData; its element order matches
	 * singleResponses when the object was parsed.
	 */
	private Asn1Sequence responses;
	/**
	 * Response extensions keyed by extension OID; built responses store the nonce here as an
	 * AnyValue, parsed ones store CertificateExtension objects.
	 */
	private Hashtable<Asn1ObjectId, AsnObject> responseExtensions = new Hashtable<Asn1ObjectId, AsnObject>();
	/**
	 * Basic response sequence: tbsData at index 0, signature algorithm at 1, signature bit string
	 * at 2, optional [0] certificates at 3.
	 */
	private Asn1Sequence basicResponse;
	/**
	 * Decoded single responses, filled only by parseResponse and indexed like the responses
	 * sequence.
	 */
	private SingleResp[] singleResponses;

	/**
	 * Builds an unsigned successful response; the object is not complete until setSignature adds
	 * the signature and wraps the basic response into responseBytes.
	 */
	public OcspResponse(
			X509CertImpl responder,
			boolean usePss,
			Date producedAt,
			X509CertImpl[] certs,
			SingleResp[] requests,
			AsnObject nonce,
			Digest calculator) throws ParseException {
		// The responder certificate becomes the signing certificate and also supplies the
		// responder ID by name in buildTbsData.
		signingCert = responder;
		response = new Asn1Sequence(true);

		// Built responses are always successful; error responses use the int constructor instead.
		responseStatus = new AsnEnumerated(BigInteger.valueOf(statusSuccessful));
		response.addElement(responseStatus);
		responseBytes = new Asn1Sequence(true);
		// responseBytes is linked into the tree now but filled in two steps: the type OID here and
		// the octet string in setSignature.
		Asn1TaggedObject tag = new Asn1TaggedObject(responseBytes, 0, false);
		response.addElement(tag);
		responseType = Asn1ObjectId.valueOf(Asn1ObjectId.OCSP_BASIC);
		responseBytes.addElement(responseType);
		// buildResponseData also sets tbsData, hashAlgOid, digestCalculator and certs as side
		// effects.
		basicResponse = buildResponseData(
			responder,
			usePss,
			producedAt,
			certs,
			requests,
			nonce,
			calculator);
	}
	
	/**
	 * Builds a status-only response, for example statusTryLater, with no responseBytes, so the
	 * encoding holds just the enumeration.
	 */
	public OcspResponse(int responseStatus) {
		response = new Asn1Sequence(true);
		this.responseStatus =
			new AsnEnumerated(BigInteger.valueOf(responseStatus));
		response.addElement(this.responseStatus);
	}

	/**
	 * Lays out the basic response without its signature, so after this call the certificates
	 * envelope sits at index 2 until setSignature inserts the signature before it.
	 */
	private final Asn1Sequence buildResponseData(
			X509CertImpl responder,
			boolean usePss,
			Date producedAt,
			X509CertImpl[] certs,
			SingleResp[] requests,
			AsnObject nonce,
			Digest calculator) throws ParseException {
		// This local shadows the field; the caller stores the return value into the field.
		Asn1Sequence basicResponse = new Asn1Sequence(true);
		basicResponse.addElement(buildTbsData(
			responder,
			producedAt,
			requests,
			nonce));
		// The digest is kept so that computeTbsHash and getDigestAlgOid can use it later.
		digestCalculator = calculator;
		AlgorithmIdentifier signatureAlg;
		// With PSS the algorithm OID is the generic RSASSA-PSS one and the hash goes into the
		// parameters; otherwise the digest names a combined signature OID with NULL parameters.
		if (usePss) {
			hashAlgOid = Asn1ObjectId.valueOf(Asn1ObjectId.RSASSA_PSS);
			// Salt length equals the digest output length, for example 32 bytes for SHA-256.
			int saltLength = calculator.getDigestLength();
			RsaPssParams params =
				new RsaPssParams(calculator.getAlgorithmOid(), saltLength);
			signatureAlg = new AlgorithmIdentifier(hashAlgOid, params);
		} else {
			hashAlgOid = calculator.getSignatureAlgorithmOid();
			signatureAlg = new AlgorithmIdentifier(hashAlgOid, AsnNull.NULL);
		}
		// Signature algorithm ends up at index 1, right after tbsResponseData.
		basicResponse.addElement(signatureAlg);
		// The signature is inserted later; it is followed by an [0] optional sequence of certs.
		// Add the [0] envelope and OCSP response certs.
		Asn1Sequence tobeEnvolved = new Asn1Sequence(true);
		// The envelope is always added, so a built response carries at least the responder
		// certificate even when certs is null or empty.
		Asn1TaggedObject certsEnvelope =
			new Asn1TaggedObject(tobeEnvolved, 0, false);
		basicResponse.addElement(certsEnvelope);
		// The responder certificate is always first in the envelope, ahead of the extra
		// certificates.
		tobeEnvolved.addElement(responder);
		this.certs = certs;
		if (certs != null) {
			for (X509CertImpl cert : certs) {
				tobeEnvolved.addElement(cert);
			}
		}
		return basicResponse;
	}

	/**
	 * Must be called once, after the building constructor, with the signature over the
	 * tbsResponseData hash.
	 */
	public void setSignature(byte[] sig) {
		// The leading 0 is the count of unused bits in the last octet, since the signature is a
		// whole number of bytes.
		AsnBitString signature = new AsnBitString((byte)0, sig);
		// Index 2 puts the signature after the signature algorithm and pushes the certificates
		// envelope to index 3, which is the layout parseResponse expects.
		basicResponse.insertElement(signature, 2);
		// The basic response is encoded at this moment, so the octet string does not reflect later
		// changes to basicResponse.
		responseBytes.addElement(
			new AsnOctetString(basicResponse.getEncoded()));
		this.signature = sig;
	}

	/**
	 * Fills tbsData in the order responderID, producedAt, responses, optional [1] extensions; no
	 * version element is written, so a parser sees the default version.
	 */
	private final Asn1Sequence buildTbsData(
			X509CertImpl responder,
			Date producedAt,
			SingleResp[] requests,
			AsnObject nonce) throws ParseException {
		tbsData = new Asn1Sequence(true);
		// tbsVersion holds the version number plus one, so the default v1, encoded as 0, is stored
		// as 1.
		tbsVersion = 1; // Set the version to 1, which is the default.
		// Responder ID by name: tag 1 wraps the subject name; tag 2 would be a key hash, which
		// parseResponse accepts but this builder never writes.
		responderId = responder.getSubject();
		responderIdTag = 1;
		Asn1TaggedObject tag =
			new Asn1TaggedObject(responderId, responderIdTag, false);
		tbsData.addElement(tag);

		this.producedAt = new Asn1Time(producedAt, true);
		tbsData.addElement(this.producedAt);
		// Build the sequence of responses.
		responses = new Asn1Sequence(true);
		// The sequence is linked into tbsData before it is filled; the single responses are
		// appended afterwards in the order of the requests array.
		tbsData.addElement(responses);
		// A null requests array would throw here; an empty one gives an empty responses sequence.
		for (SingleResp singleResponse : requests) {
			Asn1Sequence singleResp = encodeSingleResponse(singleResponse);
			responses.addElement(singleResp);
		}
		// Do not yet put the response signature.
		// Build the extensions.
		if (nonce != null) {
			// The extensions block is written only for a nonce, so responses built without one
			// have no response extensions.
			Asn1Sequence extensions = new Asn1Sequence(true);
			tag = new Asn1TaggedObject(extensions, 1, false);
			tbsData.addElement(tag);
			// The nonce is wrapped in AnyValue so it can be keyed by its extension ID in
			// responseExtensions, where getNonce looks it up.
			nonce = new AnyValue(nonce);
			extensions.addElement(nonce);
			responseExtensions.put(((AnyValue)nonce).getExtensionId(), nonce);
		}
		return tbsData;
	}

	// Encode an OCSP single response as a SEQUENCE.
	// In case of some wrong certificate status it throws an exception.
	private static Asn1Sequence encodeSingleResponse(SingleResp singleResp)
			throws ParseException {
		// Builds the sequence certID, [status] certStatus, thisUpdate, optional [0] nextUpdate and
		// [1] singleExtensions.
		Asn1Sequence singleResponse = new Asn1Sequence(true);
		// Build the cert ID sequence.
		Asn1Sequence certIdSequence = new Asn1Sequence(true);
		singleResponse.addElement(certIdSequence);
		// The four CertID fields are copied in order: hash algorithm, issuer name hash, issuer key
		// hash and serial number.
		CertId certId = singleResp.getCertId();
		certIdSequence.addElement(certId.getHashAlgorithm());
		certIdSequence.addElement(
			new AsnOctetString(certId.getIssuerNameHash()));
		certIdSequence.addElement(
			new AsnOctetString(certId.getIssuerKeyHash()));
		certIdSequence.addElement(
			new AsnInteger(certId.getSerialNumber()));
		// Build the cert status element.
		AsnObject certStatus;
		// The status code doubles as the tag number of the certStatus choice: 0 good, 1 revoked, 2
		// unknown.
		int certStat = singleResp.getCertStatus();
		switch (certStat) {
			case 0 :
			case 2 :
				// good or unknown
				certStatus = AsnNull.NULL;
				break;
			// Revoked entries carry the revocation time and, when set, the reason wrapped in [0].
			case 1 :
				// revoked
				Asn1Sequence tmpSeq = new Asn1Sequence(true);
				certStatus = tmpSeq;
				tmpSeq.addElement(
					new Asn1Time(singleResp.getRevocationTime(), true));
				Integer value = singleResp.getRevocationReason();
				if (value != null) {
					AsnEnumerated enumerated =
						new AsnEnumerated(BigInteger.valueOf(value));
					tmpSeq.addElement(new Asn1TaggedObject(enumerated, 0, false));
				}
				break;
			// Any code outside 0 to 2, for example 3, aborts the encoding with a ParseException
			// naming the value.
			default:
				throw new ParseException("certStat " + certStat, 0);
		}
		// Unlike the other tagged elements this one is built with the flag set to true.
		singleResponse.addElement(
			new Asn1TaggedObject(certStatus, certStat, true));
		// Add the mandatory last update this certificate status was known
		// to be correct.
		singleResponse.addElement(new Asn1Time(singleResp.getThisUpdate(), true));
		// Add the optional time for interim update of this certificate status.
		Date nextUpdate = singleResp.getNextUpdate();
		// nextUpdate is written only when set; without it the next element is the extensions
		// block.
		if (nextUpdate != null) {
			Asn1Time update = new Asn1Time(nextUpdate, true);
			singleResponse.addElement(new Asn1TaggedObject(update, 0, false));
		}
		// Add the optional extension sequence.
		Asn1Sequence singleExtensions = new Asn1Sequence(true);
		// The [1] extensions block is always present, even when none of the three extensions below
		// apply, so an encoded single response has at least five elements.
		singleResponse.addElement(new Asn1TaggedObject(singleExtensions, 1, false));
		byte[] certHash = singleResp.getCertHash();
		if (certHash != null) {
			singleExtensions.addElement(
				new CertificateHashInfo(singleResp.getCertHashAlgorithm(), certHash));
		}
		// Add the requested certificate extension.
		IsisReqCert isisReqCert = null;
		// A requested certificate takes precedence over a certificate number; a number of 0 means
		// neither is written.
		if (singleResp.getRequestedCertificate() != null) {
			isisReqCert = new IsisReqCert(singleResp.getRequestedCertificate());
		} else if (singleResp.getRequestedCertificateNumber() != 0) {
			isisReqCert = new IsisReqCert(singleResp.getRequestedCertificateNumber());
		}
		if (null != isisReqCert) {
			singleExtensions.addElement(isisReqCert);
		}
		Date archiveCutoff = singleResp.getArchiveCutoff();
		if (null != archiveCutoff) {
			singleExtensions.addElement(new ArchiveCutoff(archiveCutoff));
		}
		return singleResponse;
	}

	// Read an OCSP response from an octet string array.
	public OcspResponse(byte[] ocspResp)
			throws ParseException, IOException {
		// Delegates to the stream constructor, so the same parsing rules apply to byte arrays.
		this(new ByteArrayInputStream(ocspResp));
	}

	// Read an OCSP response from a stream.
	public OcspResponse(InputStream ocspRespStream)
			throws ParseException, IOException {

		// Only the first ASN.1 object of the stream is read; the root must be a sequence or a
		// ParseException names its class.
		AsnObject root = Asn1Parser.read(ocspRespStream);
		if (root instanceof Asn1Sequence) {
			response = (Asn1Sequence)root;
		} else {
			throw new ParseException("Invalid OCSP resp class: "
					+ root.getClass().getName(), 0);
		}
		// false means the outer status and responseBytes layers still have to be decoded.
		parseResponse(false);
	}

	/**
	 * With isBasicResponse true, certResponse is a bare basic response and a successful outer
	 * wrapper is built around it; with false it is taken as a full response.
	 */
	public OcspResponse(Asn1Sequence certResponse, boolean isBasicResponse)
			throws ParseException {
		if (isBasicResponse) {
			response = new Asn1Sequence(true);
			responseStatus = new AsnEnumerated(BigInteger.valueOf(statusSuccessful));
			response.addElement(responseStatus);
			responseBytes = new Asn1Sequence(true);
			Asn1TaggedObject tag = new Asn1TaggedObject(responseBytes, 0, false);
			response.addElement(tag);
			responseType = Asn1ObjectId.valueOf(Asn1ObjectId.OCSP_BASIC);
			responseBytes.addElement(responseType);
			// The given sequence is encoded into the octet string as it is, unchanged, so the
			// wrapper matches its current content.
			basicResponse = certResponse;
			responseBytes.addElement(new AsnOctetString(basicResponse.getEncoded()));
		} else {
			response = certResponse;
		}
		// parseResponse skips the outer layers when the basic response was supplied directly.
		parseResponse(isBasicResponse);
	}

	/**
	 * pristine is true when basicResponse is already set; otherwise the outer response is decoded
	 * first to find it.
	 */
	private final void parseResponse(boolean pristine)
			throws ParseException, CertificateException2 {
		if (!pristine) {
			// Cleared first so that an unsuccessful response keeps responseBytes null, which
			// toIndentedString uses to print only the status.
			responseBytes = null;
			responseStatus = (AsnEnumerated)response.getElement(0);
			// For a non-successful status every other field stays unset, so getters other than the
			// status ones return null.
			if (responseStatus.getBigInteger().intValue() != 0) {
				// End parsing if the response status is not successful.
				return;
			}
			// Parse the response only if the state was successful.
			Asn1TaggedObject tag = (Asn1TaggedObject)response.getElement(1);
			responseBytes = (Asn1Sequence)tag.getObject();
			responseType = (Asn1ObjectId)responseBytes.getElement(0);
			if (!responseType.matches(Asn1ObjectId.OCSP_BASIC)) {
				throw new ParseException("OCSP response type must be basic, but is: "
					+ responseType.toString(), 0);
			}
			AsnOctetString octets = (AsnOctetString)responseBytes.getElement(1);
			basicResponse = null;
			try {
				// The octet string holds a complete DER basic response that is parsed as a
				// separate tree.
				AsnObject root = Asn1Parser.read(new ByteArrayInputStream(octets.getContent()));
				if (root instanceof Asn1Sequence) {
					basicResponse = (Asn1Sequence)root;
				} else {
					throw new ParseException("Invalid basic OCSP resp class: "
						+ root.getClass().getName(), 0);
				}
			} catch (IOException x) {
				throw new ParseException("OCSP response: error reading basic response: "
					+ x.getMessage(), 0);
			}
		}
		// From here both paths share the same layout: tbsData at index 0 of the basic response.
		tbsData = (Asn1Sequence)basicResponse.getElement(0);
		// tbsIndex walks through tbsData because the version element is optional and shifts every
		// later index by one.
		int tbsIndex = 0;
		Asn1TaggedObject tag = (Asn1TaggedObject)tbsData.getElement(tbsIndex);
		if (tag.getTagNumber() == 0) {
			AsnInteger versionNumber = (AsnInteger)tag.getObject();
			tbsVersion = versionNumber.getBigInteger().intValue();
			// The encoded version is zero-based, so an explicit v1 (0) yields tbsVersion 1,
			// matching the default.
			tbsVersion += 1;
			tbsIndex++;
		} else {
			tbsVersion = 1;
		}
		// The responder ID is tagged 1 (by name) or 2 (by key hash); only one of responderId and
		// responderKeyHash is set.
		tag = (Asn1TaggedObject)tbsData.getElement(tbsIndex++);
		responderIdTag = tag.getTagNumber();
		switch (responderIdTag) {
			case 1 :
				parseResponderId(tag);
				break;
			case 2 :
				responderKeyHash = (AsnOctetString)tag.getObject();
				break;
			default :
				throw new ParseException("OCSP responserID has unknown tag: "
					+ tag.getTagNumber(), 0);
		}
		// producedAt and responses follow the responder ID at fixed positions.
		producedAt = (Asn1Time)tbsData.getElement(tbsIndex++);
		responses = (Asn1Sequence)tbsData.getElement(tbsIndex++);
		// Parse the responses.
		singleResponses = new SingleResp[responses.size()];
		// Each entry is decoded into a SingleResp stored at the same index as its encoded form.
		for (int index1 = 0; index1 < responses.size(); index1++) {
			SingleResp singleResponse = new SingleResp();
			singleResponses[index1] = singleResponse;
			Asn1Sequence singleResp = (Asn1Sequence)responses.getElement(index1);
			// Get the CertID.
			Asn1Sequence certId = (Asn1Sequence)singleResp.getElement(0);
			AlgorithmIdentifier hashAlg =
				new AlgorithmIdentifier((Asn1Sequence)certId.getElement(0));
			AsnOctetString issuerNameHash =
				(AsnOctetString)certId.getElement(1);
			AsnOctetString issuerKeyHash =
				(AsnOctetString)certId.getElement(2);
			AsnInteger serialNumber =
				(AsnInteger)certId.getElement(3);
			try {
				CertId id = new CertId(
					hashAlg, issuerNameHash.getContent(),
					issuerKeyHash.getContent(),
					serialNumber.getBigInteger());
				singleResponse.setCertId(id);
			} catch (IOException x) {
				throw new ParseException("Cannot read OCSP-CertID " + x, 0);
			}
			// Get the CertStatus.
			tag = (Asn1TaggedObject)singleResp.getElement(1);
			// The tag number is the status itself, as in encodeSingleResponse: 0 good, 1 revoked,
			// 2 unknown.
			int certStat = tag.getTagNumber();
			singleResponse.setCertStatus(certStat);
			switch (certStat) {
				// 5 is the universal tag of NULL; the returned object is discarded because good
				// and unknown carry no data.
				case 0 :
				case 2 :
					// good or unknown: NULL
					tag.getObjectWithTag(5);
					break;
				// 16 is the universal SEQUENCE tag; revocation info holds the time and an optional
				// [0] reason.
				case 1 :
					// revoked: SEQUENCE
					Asn1Sequence revInfoSeq =
						(Asn1Sequence)tag.getObjectWithTag(16);
					Asn1Time revTime = (Asn1Time)revInfoSeq.getElement(0);
					singleResponse.setRevocationTime(revTime.getDate());
					// A second element is taken as the [0] reason; its absence is recorded as a
					// null reason.
					if (revInfoSeq.size() > 1) {
						tag = (Asn1TaggedObject)revInfoSeq.getElement(1);
						AsnInteger wrapped = (AsnInteger)tag.getObject();
						singleResponse.setRevocationReason(
							Integer.valueOf(wrapped.getBigInteger().intValue()));
					} else {
						singleResponse.setRevocationReason((Integer)null);
					}
					break;
				default :
					throw new ParseException("OCSP response has unknown status: "
						+ certStat, 0);
			}
			// Get the thisUpdate time.
			Asn1Time thisUpdate = (Asn1Time)singleResp.getElement(2);
			// thisUpdate is mandatory and always at index 2; the optional elements start at index
			// 3.
			singleResponse.setThisUpdate(thisUpdate);
			// Get the optional nextUpdate and extensions.
			int elementIndex = 3;
			// Optional elements are dispatched by tag rather than by position, so nextUpdate may
			// be absent before the extensions.
			while (singleResp.size() > elementIndex) {
				tag = (Asn1TaggedObject)singleResp.getElement(elementIndex);
				int tagIndex = tag.getTagNumber();
				AsnObject element = tag.getObject();
				switch (tagIndex) {
					case 0 :
						Asn1Time time = (Asn1Time)element;
						singleResponse.setNextUpdate(time);
						break;
					case 1 :
						Asn1Sequence extensions = (Asn1Sequence)element;
						// Each extension is parsed separately and stored on the single response by
						// its OID; a duplicate OID is handled by addExtension.
						for (int extIndex = 0;extIndex < extensions.size(); extIndex++) {
							Asn1Sequence extSeq =
								(Asn1Sequence)extensions.getElement(extIndex);
							try {
								CertificateExtension extension =
									CertificateExtension.parse(extSeq);
								singleResponse.addExtension(
									extension.getExtensionId(),
									extension);
							} catch (IOException x) {
								throw new ParseException(
									"Cannot parse single OCSP response extension:  "
									+ x.getMessage(), extIndex);
							}
						}
						break;
					// Any tag other than 0 or 1 aborts parsing, and the error offset carries the
					// index of the single response.
					default: throw new ParseException(
						"Unknown tag in single response: " + tagIndex, index1);
				}
				elementIndex++;
			}
		}
		// Get the optional responseExtensions
		if (tbsIndex < tbsData.size()) {
			// Any element left after responses is taken as the [1] responseExtensions wrapper.
			tag = (Asn1TaggedObject)tbsData.getElement(tbsIndex);
			Asn1Sequence extensions = (Asn1Sequence)tag.getObject();
			for (int index1 = 0; index1 < extensions.size(); index1++) {
				Asn1Sequence extSeq = (Asn1Sequence)extensions.getElement(index1);
				try {
					CertificateExtension extension = CertificateExtension.parse(extSeq);
					// Extensions are stored by OID, so a repeated OID keeps the last one parsed.
					responseExtensions.put(extension.getExtensionId(), extension);
				} catch (Exception x) {
					throw new ParseException("Cannot parse OCSP response extension:  "
						+ x.getMessage(), index1);
				}
			}
		}
		// Get the signature algorithm.
		Asn1Sequence target = (Asn1Sequence)basicResponse.getElement(1);
		// hashAlgOid receives the full signature algorithm OID; the chain below maps it to the
		// digest used for tbsHash.
		AlgorithmIdentifier sigAlg =
			new AlgorithmIdentifier(target);
		hashAlgOid = sigAlg.getAlgorithm();
		// For PSS the hash comes from the parameters, and pssParams is kept for the salt length
		// used in verifySignature.
		if (hashAlgOid.matches(Asn1ObjectId.RSASSA_PSS)) {
			pssParams =
				new RsaPssParams((Asn1Sequence)sigAlg.getParameters(), null);
			digestCalculator = DigestFactory.create(pssParams.getHashAlgorithm());
		} else if (hashAlgOid.matches(Asn1ObjectId.SHA1_WITH_RSA)) {
			digestCalculator = new Sha1Digest();
		} else if (hashAlgOid.matches(Asn1ObjectId.SHA256_WITH_RSA)) {
			digestCalculator = new Sha256Digest();
		} else if (hashAlgOid.matches(Asn1ObjectId.SHA384_WITH_RSA)) {
			digestCalculator = new Sha384Digest();
		} else if (hashAlgOid.matches(Asn1ObjectId.SHA512_WITH_RSA)) {
			digestCalculator = new Sha512Digest();
		} else if (hashAlgOid.matches(Asn1ObjectId.SHA224_WITH_RSA)) {
			digestCalculator = new Sha224Algorithm();
		} else if (hashAlgOid.matches(Asn1ObjectId.SHA3_256_WITH_RSA)) {
			digestCalculator = new Sha3256Digest();
		} else if (hashAlgOid.matches(Asn1ObjectId.SHA3_384_WITH_RSA)) {
			digestCalculator = new Sha3384Digest();
		} else if (hashAlgOid.matches(Asn1ObjectId.SHA3_512_WITH_RSA)) {
			digestCalculator = new Sha3512Digest();
		} else if (hashAlgOid.matches(Asn1ObjectId.SHA3_224_WITH_RSA)) {
			digestCalculator = new Sha3224Digest();
		} else if (hashAlgOid.matches(Asn1ObjectId.RIPEMD128_WITH_RSA)) {
			digestCalculator = new Md5Digest();
		} else if (hashAlgOid.matches(Asn1ObjectId.MD5_WITH_RSA)) {
			digestCalculator = new Digest2();
		} else if (hashAlgOid.matches(Asn1ObjectId.MD4_WITH_RSA)) {
			digestCalculator = new Md2Digest();
		} else if (hashAlgOid.matches(Asn1ObjectId.RIPEMD160_WITH_RSA)) {
			digestCalculator = new RipeMdDigest();
		} else if (hashAlgOid.matches(Asn1ObjectId.ECDSA_WITH_SHA1)) {
			digestCalculator = new Sha1Digest();
		} else if (hashAlgOid.matches(Asn1ObjectId.ECDSA_WITH_SHA224)) {
			digestCalculator = new Sha224Algorithm();
		} else if (hashAlgOid.matches(Asn1ObjectId.ECDSA_WITH_SHA256)) {
			digestCalculator = new Sha256Digest();
		} else if (hashAlgOid.matches(Asn1ObjectId.ECDSA_WITH_SHA384)) {
			digestCalculator = new Sha384Digest();
		} else if (hashAlgOid.matches(Asn1ObjectId.ECDSA_WITH_SHA512)) {
			digestCalculator = new Sha512Digest();
		} else if (hashAlgOid.matches(Asn1ObjectId.ECDSA_WITH_SHA3_224)) {
			digestCalculator = new Sha3224Digest();
		} else if (hashAlgOid.matches(Asn1ObjectId.ECDSA_WITH_SHA3_256)) {
			digestCalculator = new Sha3256Digest();
		} else if (hashAlgOid.matches(Asn1ObjectId.ECDSA_WITH_SHA3_384)) {
			digestCalculator = new Sha3384Digest();
		} else if (hashAlgOid.matches(Asn1ObjectId.ECDSA_WITH_SHA3_512)) {
			digestCalculator = new Sha3512Digest();
		} else {
			throw new ParseException(
				"Unknown hash algorithm used by this OCSP response: " + sigAlg, 0);
		}
		// The hash is computed at parse time because digestCalculator must already be chosen;
		// verifySignature reads only this stored value.
		tbsHash = computeTbsHash();
		// Get the signature and the optional certificates.
		AsnBitString sigOctets = (AsnBitString)basicResponse.getElement(2);
		// The payload of the bit string is kept as raw bytes; for X9.62 ECDSA it is itself a DER
		// sequence.
		signature = sigOctets.getPayload();
		// The certificates are optional; without them certs stays null and no signing certificate
		// is found here.
		if (basicResponse.size() > 3) {
			tag = (Asn1TaggedObject)basicResponse.getElement(3);
			Asn1Sequence certSequence = (Asn1Sequence)tag.getObject();
			// Reset because the loop assigns it only on a match.
			signingCert = null;
			List<X509CertImpl> certs = new LinkedList<X509CertImpl>();
			// The loop does not stop on a match, so if several certificates match, the last one
			// becomes the signing certificate.
			for (int index1 = 0; index1 < certSequence.size(); index1++) {
				X509CertImpl cert =
					new X509CertImpl((Asn1Sequence)certSequence.getElement(index1));
				certs.add(cert);
				// Now find out the corresponding signing certificate.
                if (responderId != null) {
                    // By-name matching compares the full subject name with the responder ID.
                    if (cert.getSubject().equals(responderId))
                        signingCert = cert;
                }
                else if (responderKeyHash != null) {
                    // Compute the SHA-1 hash of that certificate's public key and
                    // compare it with that of the ResponderKeyHash item.
                    Sha1Digest digest = new Sha1Digest();
                    // By-key matching uses the SHA-1 of the bytes from getPublicKeyEncoded,
                    // compared with the content of the key hash octet string.
                    digest.update(cert.getPublicKeyEncoded());
                    try {
                        // A failure while comparing is logged and the certificate is skipped
                        // rather than aborting the parse.
                        if (Arrays.equals(this.responderKeyHash.getContent(), digest.digest()))
                            signingCert = cert;
                    }
                    catch (Exception x1) {
                        Logger.error(
                            "OCSPKeyHashComp " + x1);
                    }
                } else {
                    // Reached only when neither responder ID form is set; checkResponderId throws,
                    // so parsing fails here.
                    if (checkResponderId(cert)) signingCert = cert;
                }
			}
			// The array keeps the order of the encoded certificates.
			this.certs = certs.toArray(new X509CertImpl[0]);
		}
		// A missing signing certificate is only logged; verifySignature can then fall back to the
		// issuer certificate passed in.
		if (null == signingCert) {
			Logger.info(
				"This OCSP response does not contain the signing certificate of this OCSP response.");
		}
	}

	// Without a responder id there is nothing to match the certificate against.
	protected static boolean checkResponderId(X509CertImpl cert) throws ParseException {
		// Always throws, so any caller of this check ends with a ParseException.
		throw new ParseException("OCSPNoRespId", 0);
	}

	// Compute the hash value of the tbsResponseData
	public byte[] computeTbsHash() {
		// Hashes the current DER encoding of tbsData, including its tag and length octets.
		byte[] tobeSigned = tbsData.getEncoded();
		// A fresh instance keeps the stored calculator itself free of state between calls.
		Digest digest = digestCalculator.newInstance();
		digest.update(tobeSigned);
		return digest.digest();
	}

	/**
	 * The tag must wrap a sequence that DistinguishedName accepts; the result replaces
	 * responderId.
	 */
	final void parseResponderId(Asn1TaggedObject tag) throws ParseException {
		Asn1Sequence sequence = (Asn1Sequence)tag.getObject();
		responderId = new DistinguishedName(sequence);
	}

	/**
	 * The content and length methods below all report the outer response sequence.
	 */
	@Override
	public byte[] getContent() {
		return response.getContent();
	}

	@Override
	public void encodeTo(OutputStream out) throws IOException {
		response.encodeTo(out);
	}
	
	@Override
	public byte[] getEncoded() {
		return response.getEncoded();		
	}
	
	@Override
	public long getContentLength() {
		return response.getContentLength();
	}
	
	@Override
	public long getEncodedLength() {
		return response.getEncodedLength();
	}

	/**
	 * Throws for responses that were neither built nor parsed past a successful status, since
	 * producedAt is then null.
	 */
	public Date getProducedAt() {
		return producedAt.getDate();
	}
	
	/**
	 * Return the archive cutoff time, or null if that extension is absent.
	 */
	public Date getArchiveCutoff() {
		// Looks up the archive cutoff among the response extensions; the cast assumes the stored
		// extension was parsed as an ArchiveCutoff.
		CertificateExtension ext =
			getResponseExtension(Asn1ObjectId.valueOf(Asn1ObjectId.ARCHIVE_CUTOFF));
		if (null != ext) {
			return ((ArchiveCutoff)ext).getArchiveCutoff();
		}
		return null;	
	}

	/**
	 * Null when the responder was identified by key hash or the status was not successful.
	 */
	public DistinguishedName getResponderId() { return responderId; }

	/**
	 * After a successful verifySignature this is the certificate that verified, which may be the
	 * issuer certificate supplied by the caller.
	 */
	public X509CertImpl getSigningCert() { return signingCert; }

	public X509CertImpl[] getCerts() { return certs; }
	
	public SingleResp[] getSingleResponses() { return singleResponses; }
	
	/**
	 * Return the Nonce extension if present.
	 */
	public AnyValue getNonce() {
		// Built responses store the nonce under the ID of their AnyValue, so this finds it only if
		// that ID is the OCSP nonce OID.
		AsnObject nonce =
			responseExtensions.get(Asn1ObjectId.valueOf(Asn1ObjectId.OCSP_NONCE));
		return (AnyValue)nonce;
	}

	/**
	 * Returns null when no extension with that OID is stored.
	 */
	public CertificateExtension getResponseExtension(Asn1ObjectId extId) {
		return (CertificateExtension)responseExtensions.get(extId);
	}

	public Asn1ObjectId getHashAlgOid() { return hashAlgOid; }

	/**
	 * The digest OID differs from getHashAlgOid, which returns the combined signature algorithm
	 * OID.
	 */
	public Asn1ObjectId getDigestAlgOid() {
		return digestCalculator.getAlgorithmOid();
	}

	/**
	 * Returns false on a bad signature after logging it; unsupported algorithms and missing
	 * certificates throw instead.
	 */
	public boolean verifySignature(X509CertImpl issuerCert)
			throws ParseException, CertException, CertificateException2 {
		X509CertImpl verifierCert;
		// Without an embedded signing certificate the caller's issuer certificate is used, and
		// verification is impossible if that is null too.
		if (null == signingCert) {
			// Fall back to the issuer certificate of the checked certificate.
			Logger.info("The OCSP response does not contain the OCSP responder's certificate."
				+ " Will try to validate this OCSP response"
				+ " with the issuer certificate of the certificate to be verified.");
			verifierCert = issuerCert;
			if (null == issuerCert) {
				throw new ParseException(
					"The OCSP response does not contain the OCSP responder's certificate"
					+ " and the caller of this verification did not supply the issuer"
					+ " certificate of the certificate to be verified."
					+ " Thus, no chance to verify this OCSP response's signature.", 0);
			}
		} else {
			verifierCert = signingCert;
		}
		// The extension check applies only to RSA schemes; it stays null for ECDSA.
		ExtDigestCheck extensionDigest = null;
		boolean pssFound = hashAlgOid.matches(Asn1ObjectId.RSASSA_PSS);
		if (pssFound) extensionDigest = new PssDigestCheck();
		// These OIDs select PKCS#1 v1.5 RSA verification.
		boolean pkcs1Found = hashAlgOid.matches(Asn1ObjectId.MD2_WITH_RSA)
			|| hashAlgOid.matches(Asn1ObjectId.MD4_WITH_RSA)
			|| hashAlgOid.matches(Asn1ObjectId.MD5_WITH_RSA)
			|| hashAlgOid.matches(Asn1ObjectId.SHA1_WITH_RSA)
			|| hashAlgOid.matches(Asn1ObjectId.SHA1_WITH_RSA_OIW)
			|| hashAlgOid.matches(Asn1ObjectId.SHA256_WITH_RSA)
			|| hashAlgOid.matches(Asn1ObjectId.SHA384_WITH_RSA)
			|| hashAlgOid.matches(Asn1ObjectId.SHA512_WITH_RSA)
			|| hashAlgOid.matches(Asn1ObjectId.SHA224_WITH_RSA)
			|| hashAlgOid.matches(Asn1ObjectId.SHA3_224_WITH_RSA)
			|| hashAlgOid.matches(Asn1ObjectId.SHA3_256_WITH_RSA)
			|| hashAlgOid.matches(Asn1ObjectId.SHA3_384_WITH_RSA)
			|| hashAlgOid.matches(Asn1ObjectId.SHA3_512_WITH_RSA)
			|| hashAlgOid.matches(Asn1ObjectId.RIPEMD160_WITH_RSA)
			|| hashAlgOid.matches(Asn1ObjectId.RIPEMD128_WITH_RSA);
		if (pkcs1Found) extensionDigest = new Pkcs1DigestCheck();
		SigResultHolder result;
		boolean verified;
		int fieldSizeBits;
		int keySizeBits;
		// These OIDs select ECDSA with a DER-encoded (r, s) signature.
		boolean x962Found =
			hashAlgOid.matches(Asn1ObjectId.ECDSA_WITH_SHA1)
			|| hashAlgOid.matches(Asn1ObjectId.ECDSA_WITH_SHA224)
			|| hashAlgOid.matches(Asn1ObjectId.ECDSA_WITH_SHA256)
			|| hashAlgOid.matches(Asn1ObjectId.ECDSA_WITH_SHA384)
			|| hashAlgOid.matches(Asn1ObjectId.ECDSA_WITH_SHA512)
			|| hashAlgOid.matches(Asn1ObjectId.ECDSA_WITH_SHA3_224)
			|| hashAlgOid.matches(Asn1ObjectId.ECDSA_WITH_SHA3_256)
			|| hashAlgOid.matches(Asn1ObjectId.ECDSA_WITH_SHA3_384)
			|| hashAlgOid.matches(Asn1ObjectId.ECDSA_WITH_SHA3_512);
		// result and the two sizes are set in each branch and used later for the constraint
		// checks.
		if (x962Found) {
			// The signature is a DER sequence: r, s.
			Asn1Sequence sequence = (Asn1Sequence)
				Asn1Parser.decode(signature);
			// Must be a ECC key.
			EcContentSigner key = verifierCert.getEcPublicKey();
			// Field and order sizes are recorded only for the constraint check; the verifier gets
			// the DER sequence as it is.
			fieldSizeBits = key.getFieldBitSize();
			keySizeBits = key.getDomainParameters().getOrder().bitLength();
			try {
				// The verifier doubles as the constraint checker through result.
				EcSignatureVerifier eccVerifier = new EcSignatureVerifier(key.getDomainParameters());
				result = eccVerifier;
				verified = eccVerifier.verifyX962(sequence,
					tbsHash,
					key);
			} catch (Exception x) {
				throw new ParseException(
					"ECDSA X9.62 OCSP response verify: " + x, 0);
			}
		} else if (hashAlgOid.matches(Asn1ObjectId.PLAIN_ECDSA_SHA1)
			|| hashAlgOid.matches(Asn1ObjectId.PLAIN_ECDSA_SHA224)
			|| hashAlgOid.matches(Asn1ObjectId.PLAIN_ECDSA_SHA256)
			|| hashAlgOid.matches(Asn1ObjectId.PLAIN_ECDSA_SHA384)
			|| hashAlgOid.matches(Asn1ObjectId.PLAIN_ECDSA_SHA512)
			|| hashAlgOid.matches(Asn1ObjectId.PLAIN_ECDSA_SHA3_224)
			|| hashAlgOid.matches(Asn1ObjectId.PLAIN_ECDSA_SHA3_256)
			|| hashAlgOid.matches(Asn1ObjectId.PLAIN_ECDSA_SHA3_384)
			|| hashAlgOid.matches(Asn1ObjectId.PLAIN_ECDSA_SHA3_512)
			|| hashAlgOid.matches(Asn1ObjectId.PLAIN_ECDSA_RIPEMD160)) {
			// The plain signature is the raw concatenation of
			// two integers r, s:
			// r = signature[0..(signature.length/2)-1]
			// s = signature[signature.length/2..signature.length-1]
			EcContentSigner key = verifierCert.getEcPublicKey();
			// The field size fixes the byte length of r and s, for example 256 bits gives (256 +
			// 7) / 8 = 32 bytes each.
			fieldSizeBits = key.getFieldBitSize();
			keySizeBits = key.getDomainParameters().getOrder().bitLength();
			// Rounds up to whole bytes: a 521-bit field gives 66 bytes, so the signature must be
			// 132 bytes.
			int intLength = (fieldSizeBits + 7) / 8;
			// The length of the signature must be twice of that length.
			int sigLength = 2 * intLength;
			// Any other length fails before splitting, since r and s could not be separated.
			if (sigLength != this.signature.length)
				throw new ParseException("Plain ECDSA OCSP response"
					+ " signature has wrong length "
					+ HexUtil.toHex(this.signature), 0);
			// The first half is r and the second half s, both read as unsigned numbers.
			byte[] intBin = new byte[intLength];
			System.arraycopy(this.signature, 0, intBin, 0, intLength);
			BigInteger r = new BigInteger(1, intBin);
			intBin = new byte[intLength];
			System.arraycopy(this.signature, intLength, intBin, 0, intLength);
			BigInteger s = new BigInteger(1, intBin);
			try {
				EcSignatureVerifier eccVerifier = new EcSignatureVerifier(key.getDomainParameters());
				result = eccVerifier;
				verified = eccVerifier.verifyPlain(r, s,
					this.tbsHash,
					key);
			} catch (Exception x) {
				throw new ParseException(
					"ECDSA plain OCSP response verify: " + x, 0);
			}
		} else if (pssFound || pkcs1Found) {
			// This instance serves only the constraint check below; verification uses the static
			// verify method.
			result = new RsaSignatureVerifier();
			int saltLength = 0;
			if (pssFound) {
				// PSS takes its salt length from the parsed parameters; PKCS#1 passes 0.
				saltLength = pssParams.getSaltLength();
				Logger.info("Validating a RSA PSS OCSP response signature with hash alg="
					+ digestCalculator.getName() + " and salt length="
					+ saltLength + ".");
			}
			// The modulus and exponent bytes are read as unsigned values.
			RsaPublicKey publicKey = new RsaPublicKey(
				new BigInteger(1, verifierCert.getRsaModulus()),
				new BigInteger(1, verifierCert.getRsaPublicExponent()));
			// The modulus length is in bytes, so 256 bytes gives a 2048-bit key.
			keySizeBits = verifierCert.getModulusLength() << 3;
			// -1 marks that RSA has no field size for the constraint check.
			fieldSizeBits = -1;
			verified = RsaSignatureVerifier.verify(signature,
				tbsHash,
				saltLength,
				digestCalculator.getAlgorithmOid(),
				publicKey);
		} else {
			String hashOid = hashAlgOid.toString();
			throw new CertificateException2("Unsupported signature alg: " + hashOid, hashOid);
		}
		// A failed check is logged with the signature, hash and key in hex, and the method still
		// runs the constraint checks before returning false.
		if (!verified) {
			Logger.warn("OCSP response verify failed. Sig=" + HexUtil.toHex(signature)
				+ ", tbsRespHash=" + HexUtil.toHex(tbsHash)
				+ ", pub key=" + HexUtil.toHex(verifierCert.getPublicKeyEncoded()));
		}
		// Check the algorithm constraints at the time this response was produced.
		Date referenceDate = null;
		// The constraints are checked against the producedAt date, with no reference date, no
		// trust flag and no warnings list.
		boolean trusted = false;
		List warnings = null;
		Date producedDate = producedAt.getDate();
		// The digest and extension checks get -1 for both sizes; only the verifier check gets the
		// real key and field sizes.
		digestCalculator.checkConstraints(referenceDate, producedDate, -1, -1, trusted, warnings);
		if (null != extensionDigest) {
			extensionDigest.checkConstraints(referenceDate, producedDate, -1, -1, trusted, warnings);
		}
		result.checkConstraints(referenceDate, producedDate, keySizeBits, fieldSizeBits, trusted, warnings);
		// A successful check records the verifying certificate, so the fallback issuer certificate
		// becomes the signing certificate.
		if (verified) {
			signingCert = verifierCert;
		}
		return verified;
	}

	/**
	 * Prints the response as nested braces, indenting each level by four more spaces than the
	 * last; for non-successful responses only the status is printed.
	 */
	@Override
	public String toIndentedString(String indent, boolean isList)
			throws ParseException {
		String indentLevel1 = indent + "    ";
		StringBuilder outHex = new StringBuilder();
		if (isList) outHex.append(indent);
		outHex.append("{\n");
		outHex.append(indentLevel1 + "responseStatus = ");
		outHex.append(getResponseStatusText() + "\n");
		// Everything below reads the parsed fields and also uses singleResponses, which
		// parseResponse fills by index.
		if (responseBytes != null) {
			outHex.append(indentLevel1 + "[responseBytes]\n");
			outHex.append(indentLevel1 + "{\n");
			String indent2 = indent + "        ";
			outHex.append(indent2 + "responseType = ");
			outHex.append(responseType.toString() + '\n');
			outHex.append(indent2 + "response =\n");
			outHex.append(indent2 + "{\n");
			String indent3 = indent + "            ";
			outHex.append(indent3 + "tbsResponseData =\n");
			outHex.append(indent3 + "{\n");
			String indent4 = indent + "                ";
			outHex.append(indent4 + "version = " + tbsVersion + '\n');
			outHex.append(indent4 + "[responderID ");
			String indent5 = indent + "                    ";
			// Responder ID tags other than 1 or 2 leave the bracket line without its closing label
			// or body.
			switch (responderIdTag) {
				case 1 :
					outHex.append("(name)]\n");
					outHex.append(indent4 + "{\n");
					outHex.append(formatResponderId(indent5, true) + '\n');
					outHex.append(indent4 + "}\n");
					break;
				case 2 :
					outHex.append("(key)]\n");
					outHex.append(indent4 + "{\n");
					outHex.append(responderKeyHash.toIndentedString(indent5, true) + '\n');
					outHex.append(indent4 + "}\n");
					break;
			}
			outHex.append(indent4 + "producedAt = ");
			outHex.append(producedAt.toString() + '\n');
			outHex.append(indent4 + "responses =\n");
			outHex.append(indent4 + "{\n");
			// The deeper indents are six, seven and eight levels of four spaces for the parts of
			// each single response.
			String indent6 = indent + "                                ";
			String indent7 = indent + "                            ";
			String indent8 = indent + "                        ";
			// The encoded response supplies the CertID and times, while the status and extensions
			// come from the parsed SingleResp at the same index.
			for (int index1 = 0; index1 < responses.size(); index1++) {
				outHex.append(indent5 + "{\n");
				Asn1Sequence singleResp =
					(Asn1Sequence)responses.getElement(index1);
				Asn1Sequence certId = (Asn1Sequence)singleResp.getElement(0);
				outHex.append(indent8 + "certID =\n");
				outHex.append(indent8 + "{\n");
				outHex.append(indent7 + "hashAlgorithm =\n");
				outHex.append(
					new AlgorithmIdentifier((Asn1Sequence)certId.getElement(0)).toIndentedString(indent7, true) + '\n');
				outHex.append(indent7 + "issuerNameHash=\n");
				outHex.append(certId.getElement(1).toIndentedString(indent6, true) + '\n');
				outHex.append(indent7 + "issuerKeyHash=\n");
				outHex.append(certId.getElement(2).toIndentedString(indent6, true) + '\n');
				outHex.append(indent7 + "serialNumber=\n");
				outHex.append(certId.getElement(3).toIndentedString(indent6, true) + '\n');
				outHex.append(indent8 + "}\n");
				// CertStatus
				SingleResp singleResponse = singleResponses[index1];
				outHex.append(indent8 + "certStatus =\n");
				outHex.append(singleResponse.certStatusToString(indent8, true));
				outHex.append(indent8 + "\n");
				// toplevel thisUpdate
				Asn1Time thisUpdate = (Asn1Time)singleResp.getElement(2);
				outHex.append(indent8 + "thisUpdate = ");
				outHex.append(thisUpdate.toString() + '\n');
				// optional nextUpdate
				if (singleResp.size() > 3) {
					Asn1TaggedObject tag =
						(Asn1TaggedObject)singleResp.getElement(3);
					if (tag.getTagNumber() == 0) {
						Asn1Time nextUpdate = (Asn1Time)tag.getObject();
						outHex.append(indent8 + "nextUpdate = ");
						outHex.append(nextUpdate.toString() + '\n');
					}
				}
				outHex.append(indent8 + "singleExtensions =\n");
				outHex.append(singleResponse.extensionsToString(indent8, true) + '\n');
				outHex.append(indent5 + "}\n");
			}
			outHex.append(indent4 + "}\n");
			// optional responseExtensions
			if (!responseExtensions.isEmpty()) {
				outHex.append(indent4 + "[responseExtensions]\n");
				outHex.append(indent4 + "{\n");
				// Hashtable iteration order is not insertion order, so the extensions may print in
				// any order.
				for (AsnObject obj : responseExtensions.values()) {
					CertificateExtension extension = (CertificateExtension)obj;
					outHex.append(extension.getExtensionId().toIndentedString(indent5, true));
					outHex.append(" = ");
					outHex.append(extension.toIndentedString(indent5, false) + '\n');
				}
				outHex.append(indent4 + "}\n");
			}
			outHex.append(indent3 + "}\n");
			outHex.append(indent3 + "signatureAlgorithm =\n");
			// The signature algorithm and signature are re-read from basicResponse at indices 1
			// and 2.
			Asn1Sequence sigAlg = (Asn1Sequence)basicResponse.getElement(1);
			outHex.append(
				new AlgorithmIdentifier(sigAlg).toIndentedString(indent3, true) + '\n');
			outHex.append(indent3 + "signature =\n");
			outHex.append(indent3 + "{\n");
			AsnBitString signature = (AsnBitString)basicResponse.getElement(2);
			outHex.append(signature.toIndentedString(indent4, true) + '\n');
			outHex.append(indent3 + "}\n");
			// Certificates optional
			if (certs != null) {
				outHex.append(indent3 + "[certs]\n");
				outHex.append(indent3 + "{\n");
				for (X509CertImpl cert : certs) {
					outHex.append(cert.toIndentedString(indent4, true) + '\n');
				}
				outHex.append(indent3 + "}\n");
			}
			outHex.append(indent2 + "}\n");
			outHex.append(indentLevel1 + "}\n");
		}
		outHex.append(indent);
		outHex.append("}");
		return outHex.toString();
	}

	/**
	 * Fails when the responder was identified by key hash, because getResponderId then returns
	 * null.
	 */
	public String formatResponderId(String indent, boolean isList)
			throws ParseException {
		return getResponderId().toIndentedString(indent, isList);
	}

	
	/**
	 * Returns the raw status value, including values without a named constant.
	 */
	public int getResponseStatusCode() {
		return responseStatus.getBigInteger().intValue(); 
	}

	public String getResponseStatusText() {
		int serial = responseStatus.getBigInteger().intValue();
		String message;
		// Value 4 and any value beyond 6 fall through to "unknown".
		switch (serial) {
			case 0 : message = "successful"; break;
			case 1 : message = "malformed request"; break;
			case 2 : message = "internal error in issuer"; break;
			case 3 : message = "try again later"; break;
			case 5 : message = "must sign the request"; break;
			case 6 : message = "request unauthorized"; break;
			default: message = "unknown";
		}
		return message;
	}

}
