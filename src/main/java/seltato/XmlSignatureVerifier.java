package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The XML signatures (XML-DSig, XAdES) of an XML document as the verification sees them. Each
 * ds:Signature element that is not part of another signature is a signer. The signature values and
 * references are checked with the XML signature API of the Java runtime; the certificates, the
 * signing time, the claimed roles, the time stamps and the OCSP responses are read from the
 * KeyInfo and the XAdES qualifying properties. Time stamps, certificates and OCSP responses added
 * later are kept with the signer they are added for.
 */
public class XmlSignatureVerifier implements Profile {

	private XmlElement root;
	private final byte[] encoded;
	private Document dom;
	private final String selector;
	private final List<Element> signatures = new ArrayList<Element>();
	private final List<XmlElement> signatureElements = new ArrayList<XmlElement>();
	private final Map<Integer, SignerData> signerData = new HashMap<Integer, SignerData>();
	private int signerIndex;

	/**
	 * Reads all signatures of the document.
	 *
	 * @throws ParseException if the document cannot be read
	 */
	public XmlSignatureVerifier(XmlElement root) throws ParseException {
		this(root, null);
	}

	/**
	 * Reads the signatures of the document that the selector names: a path of element names to the
	 * signature ("/Root/Parent/ds:Signature", prefixes are not compared) or the Id of a signature.
	 * When no signature has that Id, the selector is the name of the signature and all signatures
	 * are read.
	 *
	 * @param selector (can be null) the path or Id of the signature
	 * @throws ParseException if the document cannot be read
	 */
	public XmlSignatureVerifier(XmlElement root, String selector) throws ParseException {
		this(root, root == null ? null : root.getDocument(), selector);
	}

	/**
	 * Reads all signatures of an XML document.
	 *
	 * @throws ParseException if the data is no XML document
	 */
	public XmlSignatureVerifier(byte[] data) throws ParseException {
		this(XmlParser.parse(data), data, null);
	}

	private XmlSignatureVerifier(XmlElement root, byte[] encoded, String selector) throws ParseException {
		// root and bytes are both needed: the bytes feed the DOM and the XmlElement tree feeds the
		// container encoding.
		if (root == null || encoded == null)
			throw new ParseException("No XML document.", 0);
		this.root = root;
		this.encoded = encoded;
		this.selector = selector;
		// javax.xml.crypto works on org.w3c.dom, so the bytes are parsed a second time into a DOM,
		// apart from the XmlElement tree.
		this.dom = parseDom(encoded);
		List<Element> all = new ArrayList<Element>();
		collectSignatures(dom.getDocumentElement(), all);
		List<XmlElement> allElements = new ArrayList<XmlElement>();
		collectSignatures(root, allElements);
		List<Integer> chosen = select(all);
		for (int i : chosen) {
			signatures.add(all.get(i));
			// The DOM and the XmlElement tree are walked separately and paired by their position
			// in document order. A position the XmlElement tree lacks gets null, which
			// getEncodedContainer returns as null.
			signatureElements.add(i < allElements.size() ? allElements.get(i) : null);
		}
	}

	private static Document parseDom(byte[] data) throws ParseException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// With secure processing and DOCTYPE declarations refused, no DTD or external entity
			// is loaded. A document that carries a DOCTYPE fails here with a ParseException.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(new ByteArrayInputStream(data));
		} catch (Exception e) {
			throw new ParseException("The XML document cannot be read: " + e.getMessage(), 0);
		}
	}

	/** The signatures in document order, without those inside another signature. */
	private static void collectSignatures(Element element, List<Element> found) {
		// The descent stops at a signature, so ds:Signature elements nested inside it, such as
		// counter signatures, are not counted as signers.
		if (XMLSignature.XMLNS.equals(element.getNamespaceURI()) && "Signature".equals(element.getLocalName())) {
			found.add(element);
			return;
		}
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				collectSignatures((Element) n, found);
	}

	private static void collectSignatures(XmlElement element, List<XmlElement> found) {
		if ("Signature".equals(element.getLocalName())
				&& XMLSignature.XMLNS.equals(element.getNamespaceUri(element.getPrefix()))) {
			found.add(element);
			return;
		}
		for (XmlElement child : element.getChildren())
			collectSignatures(child, found);
	}

	private List<Integer> select(List<Element> all) {
		List<Integer> chosen = new ArrayList<Integer>();
		if (selector != null && !selector.trim().isEmpty()) {
			String wanted = selector.trim();
			if (wanted.indexOf('/') >= 0) {
				String path = localPath(wanted);
				for (int i = 0; i < all.size(); i++) {
					String actual = pathOf(all.get(i));
					// A path is matched exactly, or, when it is relative or starts with "//", as a
					// suffix. Example: "Parent/ds:Signature" becomes "/Parent/Signature" and
					// matches "/Root/Parent/Signature".
					if (actual.equals(path) || (!wanted.startsWith("/") || wanted.startsWith("//")) && actual.endsWith(path))
						chosen.add(i);
				}
				// A path that matches nothing leaves the verifier with no signatures. Only an
				// unknown Id falls back to all signatures.
				return chosen;
			}
			for (int i = 0; i < all.size(); i++)
				if (wanted.equals(all.get(i).getAttribute("Id")))
					chosen.add(i);
			if (!chosen.isEmpty())
				return chosen;
		}
		for (int i = 0; i < all.size(); i++)
			chosen.add(i);
		return chosen;
	}

	/** "/a:Root/b:Sig" becomes "/Root/Sig". */
	private static String localPath(String path) {
		StringBuilder sb = new StringBuilder();
		for (String step : path.split("/")) {
			if (step.isEmpty())
				continue;
			int colon = step.indexOf(':');
			sb.append('/').append(colon < 0 ? step : step.substring(colon + 1));
		}
		return sb.toString();
	}

	private static String pathOf(Element element) {
		StringBuilder sb = new StringBuilder();
		for (Node n = element; n instanceof Element; n = n.getParentNode())
			sb.insert(0, "/" + n.getLocalName());
		return sb.toString();
	}

	// ================= the signer data ==============================================================

	/** What was read from and added to one signature. */
	private static final class SignerData {
		Boolean valid;
		String problem;
		byte[] canonicalSignedInfo;
		final List<X509CertImpl> certificates = new ArrayList<X509CertImpl>();
		X509CertImpl signer;
		final List<TimeStampToken> timeStamps = new ArrayList<TimeStampToken>();
		final List<TimeStampToken> archiveTimeStamps = new ArrayList<TimeStampToken>();
		final List<byte[]> ocspResponses = new ArrayList<byte[]>();
		final List<CertificateRevocationList> crls = new ArrayList<CertificateRevocationList>();
		final List<TimeStampToken> unsignedTimeStamps = new ArrayList<TimeStampToken>();
	}

	private Element signatureAt(int index) {
		// Every public access by index goes through here, so an index out of range fails with this
		// message.
		if (index < 0 || index >= signatures.size())
			throw new IndexOutOfBoundsException("There is no XML signature " + index + "; the document holds "
					+ signatures.size() + ".");
		return signatures.get(index);
	}

	/**
	 * Built once per index and cached. When a certificate or time stamp cannot be read, the
	 * exception propagates and nothing is cached, so the next call tries again.
	 */
	private synchronized SignerData data(int index) throws ParseException {
		SignerData data = signerData.get(index);
		if (data != null)
			return data;
		Element signature = signatureAt(index);
		data = new SignerData();
		// Only KeyInfo decides the signer: its first X509Certificate. The XAdES certificates read
		// below only extend the list.
		for (Element x509 : descendants(child(signature, XMLSignature.XMLNS, "KeyInfo"), XMLSignature.XMLNS,
				"X509Certificate"))
			data.certificates.add(certificate(x509));
		if (!data.certificates.isEmpty())
			data.signer = data.certificates.get(0);
		// The "*" namespace matches these XAdES elements in any namespace. Certificates already in
		// the list are not added twice.
		for (Element value : descendants(signature, "*", "EncapsulatedX509Certificate")) {
			X509CertImpl cert = certificate(value);
			if (!data.certificates.contains(cert))
				data.certificates.add(cert);
		}
		for (Element stamp : descendants(signature, "*", "SignatureTimeStamp"))
			for (Element token : descendants(stamp, "*", "EncapsulatedTimeStamp"))
				data.timeStamps.add(timeStamp(token));
		for (Element stamp : descendants(signature, "*", "ArchiveTimeStamp"))
			for (Element token : descendants(stamp, "*", "EncapsulatedTimeStamp"))
				data.archiveTimeStamps.add(timeStamp(token));
		for (Element ocsp : descendants(signature, "*", "EncapsulatedOCSPValue"))
			data.ocspResponses.add(base64(ocsp));
		signerData.put(index, data);
		return data;
	}

	private static X509CertImpl certificate(Element element) throws ParseException {
		try {
			return new X509CertImpl(base64(element));
		} catch (Exception e) {
			throw new ParseException("A certificate of the XML signature cannot be read: " + e.getMessage(), 0);
		}
	}

	private static TimeStampToken timeStamp(Element element) throws ParseException {
		try {
			AsnObject object = Asn1Parser.read(new ByteArrayInputStream(base64(element)));
			if (!(object instanceof Asn1Sequence))
				throw new ParseException("no sequence", 0);
			return new TimeStampToken((Asn1Sequence) object);
		} catch (IOException | ParseException e) {
			throw new ParseException("A time stamp of the XML signature cannot be read: " + e.getMessage(), 0);
		}
	}

	private static byte[] base64(Element element) {
		// Base64 text in XML is often wrapped over several lines, so all whitespace is removed
		// before decoding.
		return Base64Codec.decode(element.getTextContent().replaceAll("\\s", ""));
	}

	private static Element child(Element parent, String namespace, String localName) {
		// A missing parent gives null, so lookups chained on absent elements end in null or an
		// empty list instead of failing.
		if (parent == null)
			return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && localName.equals(n.getLocalName())
					&& ("*".equals(namespace) || namespace.equals(n.getNamespaceURI())))
				return (Element) n;
		return null;
	}

	private static List<Element> descendants(Element parent, String namespace, String localName) {
		List<Element> found = new ArrayList<Element>();
		if (parent == null)
			return found;
		// This returns the descendants in document order, without the parent itself; "*" matches
		// any namespace.
		NodeList list = parent.getElementsByTagNameNS(namespace, localName);
		for (int i = 0; i < list.getLength(); i++)
			found.add((Element) list.item(i));
		return found;
	}

	private static Element firstDescendant(Element parent, String localName) {
		List<Element> found = descendants(parent, "*", localName);
		return found.isEmpty() ? null : found.get(0);
	}

	// ================= the check of the signature value and the references ============================

	/**
	 * Checks the signature value with the signer's key and the digests of all references.
	 */
	private synchronized boolean checkCore(int index) throws ParseException {
		SignerData data = data(index);
		// valid is null until the first check; clearCache and a newly set signer reset it.
		if (data.valid != null)
			return data.valid.booleanValue();
		if (data.signer == null) {
			data.valid = Boolean.FALSE;
			data.problem = "The XML signature " + index + " carries no signer certificate.";
			return false;
		}
		try {
			final PublicKey key = publicKey(data.signer);
			// References of the form "#id" are resolved through DOM Id attributes, so the Ids have
			// to be marked before unmarshalling. Marking is repeated on every check and does no
			// harm when repeated.
			markIds(dom.getDocumentElement());
			// The selector ignores KeyInfo and always hands back the key of data.signer, the first
			// X509Certificate in KeyInfo, so this step proves only that this certificate signed;
			// whether it is trusted is decided afterwards in check.
			DOMValidateContext context = new DOMValidateContext(new KeySelector() {
				@Override
				public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
						XMLCryptoContext ctx) throws KeySelectorException {
					return new KeySelectorResult() {
						@Override
						public Key getKey() {
							return key;
						}
					};
				}
			}, signatureAt(index));
			// cacheReference keeps the dereferenced data of each reference with the context;
			// secureValidation makes the JDK implementation restrict the algorithms and transforms
			// it accepts.
			context.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
			context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
			XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
			XMLSignature signature = factory.unmarshalXMLSignature(context);
			boolean valid = signature.validate(context);
			// This is read after validate, which canonicalizes SignedInfo. When it is null,
			// canonicalSignedInfo stays null and getSignedContent reports the stored problem.
			InputStream canonical = signature.getSignedInfo().getCanonicalizedData();
			if (canonical != null)
				data.canonicalSignedInfo = canonical.readAllBytes();
			if (!valid) {
				StringBuilder problem = new StringBuilder("The XML signature " + index + " is not valid:");
				// The value and each reference are validated again only to say which part failed.
				if (!signature.getSignatureValue().validate(context))
					problem.append(" the signature value does not match the signed info.");
				for (Object ref : signature.getSignedInfo().getReferences()) {
					Reference reference = (Reference) ref;
					if (!reference.validate(context))
						problem.append(" the digest of the reference '").append(reference.getURI()).append("' does not match.");
				}
				data.problem = problem.toString();
			}
			data.valid = Boolean.valueOf(valid);
			return valid;
		} catch (Exception e) {
			data.valid = Boolean.FALSE;
			data.problem = "The XML signature " + index + " cannot be checked: " + e.getMessage();
			Logger.logVerbose(data.problem);
			return false;
		}
	}

	private static PublicKey publicKey(X509CertImpl cert) throws Exception {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		// The certificate is passed through the JCA factory to get a java.security.PublicKey,
		// which the DSig API takes.
		X509Certificate x509 = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
		return x509.getPublicKey();
	}

	/** Marks the Id attributes, so that references to "#id" find their elements. */
	private static void markIds(Element element) {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			String name = attribute.getLocalName() == null ? attribute.getNodeName() : attribute.getLocalName();
			// Only attributes without a namespace, named Id, ID or id, are marked; an attribute in
			// a namespace is never marked.
			if (("Id".equals(name) || "ID".equals(name) || "id".equals(name)) && attribute.getNamespaceURI() == null)
				element.setIdAttributeNode((org.w3c.dom.Attr) attribute, true);
		}
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				markIds((Element) n);
	}

	// ================= verification ===============================================================

	/**
	 * Checks a signer's signature, his certificate at the time and, with a validator, its chain; with
	 * checkRevocation the signature has to carry an OCSP response saying the certificate is good.
	 *
	 * @param at (can be null) the time, else the signing time, else now
	 * @param strict true to fail also when the certificate is outside its validity at the time
	 * @param exceptions (can be null) receives the problems found
	 */
	public boolean verify(int signerIndex, Date at, CertChainValidator2 validator, boolean checkRevocation,
			boolean strict, List<ValidationException> exceptions) throws ParseException {
		List<String> problems = new ArrayList<String>();
		boolean ok = check(signerIndex, at, validator, checkRevocation, strict, problems);
		if (exceptions != null)
			for (String problem : problems)
				exceptions.add(new ValidationException(problem));
		return ok;
	}

	/**
	 * @see #verify(int, Date, CertChainValidator2, boolean, boolean, List)
	 */
	public boolean verifySignature(int signerIndex, Date at, CertChainValidator2 validator, boolean checkRevocation,
			boolean strict, List<ValidationException> exceptions) throws ParseException {
		return verify(signerIndex, at, validator, checkRevocation, strict, exceptions);
	}

	/**
	 * Checks a signer's signature and its certificate at the time, with the chain of the validator;
	 * without allowNoOcsp the signature has to carry an OCSP response saying the certificate is good.
	 */
	@Override
	public boolean verifyAtTime(int signerIndex, Date at, CertChainValidator2 validator, boolean allowNoOcsp,
			boolean strict, List<LogMessage> report) throws IOException, ParseException, CertException {
		List<String> problems = new ArrayList<String>();
		boolean ok = check(signerIndex, at, validator, !allowNoOcsp, strict, problems);
		report(problems, report);
		return ok;
	}

	/**
	 * Checks a signer's signature; the content is the document itself, so a content or hash given
	 * has to be what the first reference of the signer digests.
	 */
	@Override
	public boolean verifySignature(int index, byte[] content, DocumentSource source, byte[] contentHash, Date at,
			Date signingTime, boolean allowNoOcsp, List<LogMessage> report)
			throws IOException, ParseException, CertException {
		List<String> problems = new ArrayList<String>();
		// When at is null, the signing time passed in is used. No validator is given, so the chain
		// is not checked and strict is false.
		boolean ok = check(index, at != null ? at : signingTime, null, !allowNoOcsp, false, problems);
		byte[] hash = contentHash;
		// A given contentHash is taken as it is. Otherwise the content is hashed with the digest
		// method of the first reference.
		if (hash == null && (content != null || source != null)) {
			Digest digest = getMessageDigest(index);
			hash = content != null ? digestOf(digest, content) : SignedData.computeDigest(digest, null, source);
		}
		// The comparison is made only when every reference points into the document, and only
		// against the first reference.
		if (ok && hash != null && !isEncapsulatedReference(index) && !java.util.Arrays.equals(hash, firstDigestValue(index))) {
			problems.add("The XML signature " + index + " does not sign the given document.");
			ok = false;
		}
		report(problems, report);
		return ok;
	}

	/**
	 * Checks that the digest is the one of the signer's first reference.
	 */
	@Override
	public boolean verifyTimestampDigest(int signerIndex, byte[] digest, Date requestedTime, boolean allowNoOcsp,
			List<LogMessage> report) throws IOException, ParseException, CertException {
		List<String> problems = new ArrayList<String>();
		boolean ok = check(signerIndex, requestedTime, null, !allowNoOcsp, false, problems);
		if (ok && !java.util.Arrays.equals(digest, firstDigestValue(signerIndex))) {
			problems.add("The digest does not match the reference of the XML signature " + signerIndex + ".");
			ok = false;
		}
		report(problems, report);
		return ok;
	}

	private static byte[] digestOf(Digest digest, byte[] content) {
		digest.reset();
		digest.update(content);
		return digest.digest();
	}

	private static void report(List<String> problems, List<LogMessage> report) {
		if (report == null)
			return;
		for (String problem : problems) {
			LogMessage message = new LogMessage(problem, (String) null);
			message.setFatal(true);
			report.add(message);
		}
	}

	private boolean check(int index, Date at, CertChainValidator2 validator, boolean checkRevocation, boolean strict,
			List<String> problems) throws ParseException {
		if (!checkCore(index)) {
			problems.add(data(index).problem);
			return false;
		}
		X509CertImpl signer = data(index).signer;
		// The time is at, else the XAdES signing time, else now.
		Date time = at != null ? at : getTimestampDate(index) != null ? getTimestampDate(index) : new Date();
		boolean ok = true;
		if ((signer.getNotBefore() != null && time.before(signer.getNotBefore()))
				|| (signer.getNotAfter() != null && time.after(signer.getNotAfter()))) {
			problems.add("The signer certificate " + signer.getSubjectText() + " is not valid at " + time + ".");
			// A certificate outside its validity fails the check only when strict is set or an
			// explicit time was given. Example: at null, strict false, certificate expired before
			// the signing time: the problem is reported, yet ok stays true.
			ok = !strict && at == null;
		}
		if (validator != null) {
			List<String> messages = new ArrayList<String>();
			List<X509CertImpl> chain = new ArrayList<X509CertImpl>();
			if (validator.validateChain(signer, time, messages, chain) != CertChainValidator2.VALID) {
				problems.addAll(messages);
				problems.add("The certificate chain of the signer " + signer.getSubjectText() + " is not trusted.");
				return false;
			}
			// The first element of the chain the validator fills is used to check the signature of
			// the OCSP response. Without a validator, the response signature is not checked at
			// all.
			if (checkRevocation && !checkOcsp(index, signer, chain.isEmpty() ? null : chain.get(0), time, problems))
				return false;
		} else if (checkRevocation && !checkOcsp(index, signer, null, time, problems)) {
			return false;
		}
		return ok;
	}

	private boolean checkOcsp(int index, X509CertImpl signer, X509CertImpl issuer, Date time, List<String> problems)
			throws ParseException {
		// Responses are matched to the certificate by serial number alone, both here and in
		// singleResponse.
		byte[] encodedResponse = hashData(signer.getEncoded(), index);
		if (encodedResponse == null) {
			problems.add("The XML signature carries no OCSP response for the signer certificate.");
			return false;
		}
		try {
			OcspResponse response = new OcspResponse(encodedResponse);
			if (issuer != null && !response.verifySignature(issuer)) {
				problems.add("The signature of the OCSP response for the signer certificate is not valid.");
				return false;
			}
			// hashData only returns a response that holds a single response for this serial
			// number, so single is not null here.
			SingleResp single = singleResponse(response, signer.getSerialNumber());
			// Revocation counts only when it happened at or before the check time, or when no
			// revocation time is given. Example: revoked on day 10 and checked for day 5, the
			// certificate passes as good.
			if (single.getCertStatus() == SingleResp.STATUS_REVOKED
					&& (single.getRevocationTime() == null || !single.getRevocationTime().after(time))) {
				problems.add("The signer certificate has been revoked at " + single.getRevocationTime() + ".");
				return false;
			}
			if (single.getCertStatus() == SingleResp.STATUS_UNKNOWN) {
				problems.add("The OCSP responder does not know the signer certificate.");
				return false;
			}
			return true;
		} catch (Exception e) {
			problems.add("The OCSP response for the signer certificate cannot be checked: " + e.getMessage());
			return false;
		}
	}

	private static SingleResp singleResponse(OcspResponse response, BigInteger serial) {
		SingleResp[] singles = response.getSingleResponses();
		if (singles != null)
			for (SingleResp single : singles)
				if (single.getCertId() != null && serial.equals(single.getCertId().getSerialNumber()))
					return single;
		return null;
	}

	/**
	 * A check of all signatures of the document.
	 */
	public SignatureCheck getVerifier() {
		return new SignatureCheck();
	}

	/**
	 * Checks all signatures of the document.
	 */
	public final class SignatureCheck {

		/**
		 * @param at (can be null) the time the signer certificates have to be valid at, now if null
		 * @param checkValidity true if the signer certificates have to be valid at the time
		 * @param messages receives the problems found
		 * @return true if every signature is valid
		 */
		public boolean verify(Date at, boolean checkValidity, List<String> messages) throws ParseException {
			// A document without signatures never passes.
			if (signatures.isEmpty()) {
				messages.add("The XML document holds no signature.");
				return false;
			}
			boolean ok = true;
			for (int i = 0; i < signatures.size(); i++) {
				if (!checkCore(i)) {
					messages.add(data(i).problem);
					ok = false;
					continue;
				}
				if (checkValidity) {
					X509CertImpl signer = data(i).signer;
					// Unlike check, the time here falls back to now and never to the signing time.
					Date time = at == null ? new Date() : at;
					if ((signer.getNotBefore() != null && time.before(signer.getNotBefore()))
							|| (signer.getNotAfter() != null && time.after(signer.getNotAfter()))) {
						messages.add("The signer certificate " + signer.getSubjectText() + " is not valid at " + time + ".");
						ok = false;
					}
				}
			}
			return ok;
		}
	}

	// ================= the document =================================================================

	/**
	 * XML signatures have no format version.
	 */
	@Override
	public Integer getVersion() {
		return null;
	}

	/**
	 * @return the document; the certificates, time stamps and OCSP responses added are kept with
	 *         this object only
	 */
	@Override
	public byte[] save() throws IOException, ParseException {
		// These are the bytes as they were read; certificates, OCSP responses, CRLs and time
		// stamps added later are not written into them.
		return encoded;
	}

	/**
	 * @return the document, which the signatures sign (enveloped or enveloping)
	 */
	@Override
	public byte[] getEncodedData() throws IOException {
		return encoded;
	}

	/**
	 * @return the digest value of the signer's first reference
	 */
	@Override
	public byte[] getContentDigestAt(int index) throws IOException {
		try {
			return firstDigestValue(index);
		} catch (ParseException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * @return the canonical SignedInfo of the signer, which the signature value signs
	 */
	@Override
	public byte[] getAttributeBytes(int index) throws IOException, ParseException {
		return getSignedContent(index);
	}

	/**
	 * @return the document, which holds the signed content
	 */
	@Override
	public byte[] getEncodedContent(int index) throws IOException {
		signatureAt(index);
		// null as soon as any reference of the signer points outside the document.
		return isEncapsulatedReference(index) ? encoded : null;
	}

	/**
	 * @return true if every reference of the signatures points into the document
	 */
	@Override
	public boolean hasCertificates() {
		if (signatures.isEmpty())
			return false;
		for (int i = 0; i < signatures.size(); i++)
			if (!isEncapsulatedReference(i))
				return false;
		return true;
	}

	private boolean isEncapsulatedReference(int index) {
		for (Element reference : descendants(child(signatureAt(index), XMLSignature.XMLNS, "SignedInfo"), XMLSignature.XMLNS,
				"Reference")) {
			String uri = reference.getAttribute("URI");
			// An empty URI stands for the whole document and "#..." for an element in it; anything
			// else counts as outside.
			if (!(uri.isEmpty() || uri.startsWith("#")))
				return false;
		}
		return true;
	}

	/**
	 * @return the canonical ds:Signature element of the signer without its last archive time stamp,
	 *         which covers the signature as it was before
	 */
	@Override
	public byte[] getEncodedContainer(int index) {
		signatureAt(index);
		XmlElement signature = signatureElements.get(index);
		return signature == null ? null : XmlSignatureBuilder.canonicalize(signature, lastArchiveTimeStamp(signature));
	}

	private static XmlElement lastArchiveTimeStamp(XmlElement element) {
		XmlElement last = null;
		for (XmlElement child : element.getChildren()) {
			// Later matches overwrite earlier ones, so the result is the last ArchiveTimeStamp in
			// document order, searched depth first.
			XmlElement found = "ArchiveTimeStamp".equals(child.getLocalName()) ? child : lastArchiveTimeStamp(child);
			if (found != null)
				last = found;
		}
		return last;
	}

	/**
	 * Checks that each signature is encoded as XML-DSig requires.
	 */
	@Override
	public void checkDefaultAlgorithm() throws ParseException {
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		for (int i = 0; i < signatures.size(); i++) {
			try {
				// Only unmarshalling is tested here, so no key is needed.
				factory.unmarshalXMLSignature(new DOMValidateContext(KeySelector.singletonKeySelector(null), signatures.get(i)));
			} catch (Exception e) {
				throw new ParseException("The XML signature " + i + " is not encoded as XML-DSig requires: " + e.getMessage(), 0);
			}
			// Reading the signer data here makes unreadable certificates and time stamps fail in
			// this check as well.
			data(i);
		}
	}

	@Override
	public void clearCache() {
		// Only the check result and the canonical SignedInfo are dropped; parsed and added
		// certificates, OCSP responses and time stamps are kept.
		synchronized (this) {
			for (SignerData data : signerData.values()) {
				data.valid = null;
				data.canonicalSignedInfo = null;
			}
		}
	}

	@Override
	public synchronized void close() {
		if (root != null)
			root.close();
		root = null;
		dom = null;
		// Everything added to the signers is lost here.
		signerData.clear();
	}

	/**
	 * Releases the document, see {@link #close()}.
	 */
	public void release() {
		close();
	}

	/**
	 * @return the URI of the reference of that index of the current signer, the selector given for
	 *         a whole-document reference
	 */
	@Override
	public String getDocumentName(int index) {
		if (signatures.isEmpty())
			return selector;
		// This uses the current signer set by setSignerIndex, not index, which counts the
		// references.
		List<Element> references = descendants(child(signatureAt(signerIndex), XMLSignature.XMLNS, "SignedInfo"),
				XMLSignature.XMLNS, "Reference");
		if (index < 0 || index >= references.size())
			return null;
		String uri = references.get(index).getAttribute("URI");
		// An empty URI signs the whole document, which is named by the selector.
		return uri.isEmpty() ? selector : uri;
	}

	/**
	 * @return the description of the first signed data object, null if none
	 */
	@Override
	public String getComment(int index) {
		Element format = firstDescendant(signatureAt(index), "DataObjectFormat");
		Element description = format == null ? null : child(format, "*", "Description");
		return description == null ? null : description.getTextContent().trim();
	}

	// ================= signers ======================================================================

	/**
	 * Selects the signer that {@link #addSignerCertificate} refers to.
	 */
	public void setSignerIndex(int signerIndex) {
		// The index is checked before it is stored, so signerIndex always names a signature that
		// exists.
		signatureAt(signerIndex);
		this.signerIndex = signerIndex;
	}

	@Override
	public int getSignerCount() {
		return signatures.size();
	}

	public int getSignatureCount() {
		return signatures.size();
	}

	public int countSignatures() {
		return signatures.size();
	}

	/**
	 * @return the signature value of the signer
	 */
	@Override
	public byte[] getSignatureBytes(int index) throws ParseException {
		Element value = child(signatureAt(index), XMLSignature.XMLNS, "SignatureValue");
		if (value == null)
			throw new ParseException("The XML signature " + index + " has no signature value.", 0);
		return base64(value);
	}

	/**
	 * @return the canonical SignedInfo of the signer, which the signature value signs
	 */
	public byte[] getSignedContent(int signerIndex) throws ParseException {
		checkCore(signerIndex);
		byte[] signed = data(signerIndex).canonicalSignedInfo;
		if (signed == null)
			throw new ParseException("The signed info of the XML signature " + signerIndex + " cannot be read: "
					+ data(signerIndex).problem, 0);
		return signed;
	}

	/**
	 * @return the digest value of the first reference of the first signature: the digest of the
	 *         signed document
	 */
	public byte[] getDigestValue() throws ParseException {
		return firstDigestValue(0);
	}

	private byte[] firstDigestValue(int index) throws ParseException {
		// Reference is looked up in any namespace, while DigestValue has to be in the XML-DSig
		// namespace.
		Element reference = firstDescendant(child(signatureAt(index), XMLSignature.XMLNS, "SignedInfo"), "Reference");
		Element value = reference == null ? null : child(reference, XMLSignature.XMLNS, "DigestValue");
		if (value == null)
			throw new ParseException("The XML signature has no reference digest.", 0);
		return base64(value);
	}

	private String digestMethod(int index) throws ParseException {
		Element reference = firstDescendant(child(signatureAt(index), XMLSignature.XMLNS, "SignedInfo"), "Reference");
		Element method = reference == null ? null : child(reference, XMLSignature.XMLNS, "DigestMethod");
		if (method == null)
			throw new ParseException("The XML signature " + index + " has no digest method.", 0);
		return method.getAttribute("Algorithm");
	}

	private String signatureMethod(int index) throws ParseException {
		Element method = firstDescendant(child(signatureAt(index), XMLSignature.XMLNS, "SignedInfo"), "SignatureMethod");
		if (method == null)
			throw new ParseException("The XML signature " + index + " has no signature method.", 0);
		return method.getAttribute("Algorithm");
	}

	/**
	 * @return the digest of the first reference of the signer
	 */
	@Override
	public Digest getMessageDigest(int index) throws ParseException {
		String uri = digestMethod(index);
		try {
			return DigestFactory.create(digestName(uri));
		} catch (CertificateException2 e) {
			throw new ParseException("The digest method " + uri + " of the XML signature is not supported.", 0);
		}
	}

	/** "...#sha256" becomes "SHA-256", "...#sha3-256" "SHA3-256". */
	private static String digestName(String uri) {
		// Example: "...#sha256" becomes "SHA256" and then "SHA-256", "...#sha1" becomes "SHA-1",
		// and "...#sha3-256" stays "SHA3-256". "...#rsa-sha384" is cut after its last dash to
		// "SHA384" and becomes "SHA-384".
		String name = uri.substring(uri.lastIndexOf('#') + 1).toUpperCase();
		int dash = name.lastIndexOf('-');
		if (name.startsWith("RSA-") || name.startsWith("ECDSA-"))
			name = name.substring(dash + 1);
		if (name.startsWith("SHA") && !name.startsWith("SHA3") && !name.startsWith("SHA-"))
			name = "SHA-" + name.substring(3);
		return name;
	}

	/**
	 * @return the dates until which the digest and the signature algorithm of the signer are
	 *         considered secure
	 */
	@Override
	public ExpirationDates getSignerInfo(int index) throws ParseException {
		X509CertImpl signer = data(index).signer;
		if (signer == null)
			throw new ParseException("The XML signature " + index + " carries no signer certificate.", 0);
		String method = signatureMethod(index).toLowerCase();
		try {
			SigResultHolder verifier;
			int keyBits;
			int fieldBits = -1;
			if (method.contains("ecdsa")) {
				EcContentSigner key = signer.getEcKey();
				fieldBits = key.getFieldBitSize();
				// For EC keys the key size is the bit length of the group order; fieldBits is -1
				// unless the key is EC.
				keyBits = key.getDomainParameters().getOrder().bitLength();
				verifier = new EcSignatureVerifier(key.getDomainParameters());
			} else if (method.contains("rsa")) {
				verifier = new RsaSignatureVerifier();
				// Shifting by 3 multiplies by 8, taking the modulus length as bytes: 256 becomes
				// 2048 bits.
				keyBits = signer.getModulusLength() << 3;
			} else {
				throw new ParseException("The signature method " + method + " is not supported.", 0);
			}
			return new ExpirationDates(getMessageDigest(index).getExpirationDate(), verifier.getExpirationDate(keyBits, fieldBits));
		} catch (ParseException e) {
			throw e;
		} catch (Exception e) {
			throw new ParseException("The algorithms of the XML signature " + index + " cannot be rated: " + e.getMessage(), 0);
		}
	}

	/**
	 * @return the XAdES signing time, null if the signature has none
	 */
	@Override
	public Date getTimestampDate(int index) {
		Element time = firstDescendant(signatureAt(index), "SigningTime");
		if (time == null)
			return null;
		try {
			// The text is read as an xsd:dateTime. When it cannot be read, null is returned and
			// callers fall back to now.
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(time.getTextContent().trim()).toGregorianCalendar()
					.getTime();
		} catch (Exception e) {
			Logger.logWarning("The signing time of the XML signature cannot be read: " + e.getMessage());
			return null;
		}
	}

	@Override
	public String getSignerName(int index) throws ParseException {
		X509CertImpl signer = data(index).signer;
		if (signer == null)
			return null;
		String name = signer.getSubject().getCommonName();
		return name == null ? signer.getSubjectText() : name;
	}

	public X509CertImpl getSigner(int index) throws ParseException {
		return data(index).signer;
	}

	/**
	 * @return the name of the digest method, e.g. SHA-256
	 */
	@Override
	public String getDigestAlgorithm(int index) throws ParseException {
		return digestName(digestMethod(index));
	}

	/**
	 * @return the URI of the signature method
	 */
	@Override
	public String getSignatureAlgorithmName(int index) throws ParseException {
		return signatureMethod(index);
	}

	/**
	 * @return the MIME type the XAdES properties give the first signed object, else text/xml
	 */
	@Override
	public String getContentType(int index) throws ParseException {
		Element type = firstDescendant(signatureAt(index), "MimeType");
		return type == null ? "text/xml" : type.getTextContent().trim();
	}

	/**
	 * @return the signature method as name, e.g. RSA-SHA256
	 */
	@Override
	public String getAlgorithmName(int index) throws ParseException {
		String uri = signatureMethod(index);
		// Example: "...#rsa-sha256" becomes "RSA-SHA256".
		return uri.substring(uri.lastIndexOf('#') + 1).toUpperCase();
	}

	/**
	 * @return the commitment the signer states (its description or identifier), null if none
	 */
	@Override
	public String getReason(int index) throws ParseException {
		Element commitment = firstDescendant(signatureAt(index), "CommitmentTypeId");
		if (commitment == null)
			return null;
		Element description = child(commitment, "*", "Description");
		Element identifier = child(commitment, "*", "Identifier");
		// The description is preferred over the identifier.
		Element text = description != null ? description : identifier;
		return text == null ? null : text.getTextContent().trim();
	}

	/**
	 * XML signatures name no contact of the signer.
	 */
	@Override
	public String getContactInfo(int index) throws ParseException {
		return null;
	}

	/**
	 * @return the production place the signer states, null if none
	 */
	@Override
	public String getLocation(int index) {
		Element place = firstDescendant(signatureAt(index), "SignatureProductionPlaceV2");
		if (place == null)
			place = firstDescendant(signatureAt(index), "SignatureProductionPlace");
		if (place == null)
			return null;
		StringBuilder sb = new StringBuilder();
		// The texts of the non-empty child elements are joined with ", ". A place whose children
		// are all empty gives "", not null.
		for (Node n = place.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && !n.getTextContent().trim().isEmpty()) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(n.getTextContent().trim());
			}
		}
		return sb.toString();
	}

	/**
	 * XML signatures have no PDF sub filter.
	 */
	@Override
	public String getSubFilter(int index) throws ParseException {
		return null;
	}

	/**
	 * @return the roles the signer claims (XAdES ClaimedRole)
	 */
	@Override
	public String[] getAttributeStrings(int index) {
		List<String> roles = new ArrayList<String>();
		for (Element role : descendants(signatureAt(index), "*", "ClaimedRole"))
			roles.add(role.getTextContent().trim());
		return roles.toArray(new String[0]);
	}

	// ================= certificates and revocation data =============================================

	/**
	 * @return the signer certificate of the signer of that index
	 */
	@Override
	public X509CertImpl getCertificateAt(int index) throws ParseException {
		return data(index).signer;
	}

	@Override
	public X509CertImpl[] getCertificates(int index) throws ParseException {
		return data(index).certificates.toArray(new X509CertImpl[0]);
	}

	@Override
	public void addCertificate(AbstractCertificate c, int index) throws ParseException {
		if (!(c instanceof X509CertImpl))
			throw new ParseException("Only X.509 certificates can be added to an XML signature.", 0);
		SignerData data = data(index);
		if (!data.certificates.contains(c))
			data.certificates.add((X509CertImpl) c);
	}

	/**
	 * Adds a certificate to the current signer; it becomes his signer certificate when the
	 * signature carries none.
	 */
	@Override
	public void addSignerCertificate(X509CertImpl certificate) {
		try {
			SignerData data = data(signerIndex);
			// A certificate already in the list is not added again.
			if (!data.certificates.contains(certificate))
				data.certificates.add(certificate);
			if (data.signer == null) {
				data.signer = certificate;
				// A new signer changes the key checkCore uses, so the cached result is dropped.
				data.valid = null;
			}
		} catch (ParseException e) {
			Logger.logWarning("The certificate cannot be added to the XML signature: " + e.getMessage());
		}
	}

	@Override
	public void addOcsp(OcspResponse ocspResponse, int index) {
		try {
			data(index).ocspResponses.add(ocspResponse.getEncoded());
		} catch (ParseException e) {
			Logger.logWarning("The OCSP response cannot be added to the XML signature: " + e.getMessage());
		}
	}

	@Override
	public void addCrl(CertificateRevocationList crl, int index) {
		try {
			data(index).crls.add(crl);
		} catch (ParseException e) {
			Logger.logWarning("The CRL cannot be added to the XML signature: " + e.getMessage());
		}
	}

	/**
	 * @return the OCSP response of the signature (XAdES revocation values or added) that answers for
	 *         the certificate, null if none does
	 */
	@Override
	public byte[] hashData(byte[] encodedCertificate, int index) {
		try {
			X509CertImpl cert = new X509CertImpl(encodedCertificate);
			for (byte[] encodedResponse : data(index).ocspResponses) {
				try {
					if (singleResponse(new OcspResponse(encodedResponse), cert.getSerialNumber()) != null)
						return encodedResponse;
				} catch (IOException | ParseException e) {
					Logger.logWarning("An OCSP response of the XML signature cannot be read: " + e.getMessage());
				}
			}
		} catch (Exception e) {
			Logger.logWarning("The certificate to find an OCSP response for cannot be read: " + e.getMessage());
		}
		return null;
	}

	@Override
	public byte[][] getCrlDigests(int index) {
		try {
			return data(index).ocspResponses.toArray(new byte[0][]);
		} catch (ParseException e) {
			Logger.logWarning("The OCSP responses of the XML signature cannot be read: " + e.getMessage());
			return new byte[0][];
		}
	}

	@Override
	public CertificateRevocationList[] getOcspResponses(int index) {
		try {
			return data(index).crls.toArray(new CertificateRevocationList[0]);
		} catch (ParseException e) {
			Logger.logWarning("The CRLs of the XML signature cannot be read: " + e.getMessage());
			return new CertificateRevocationList[0];
		}
	}

	/**
	 * @return the attribute certificates of the XAdES certified roles of the signer
	 */
	@Override
	public List<AttributeCertificate> getRevocationsFor(X509CertImpl cert, int index) throws ParseException {
		List<AttributeCertificate> certificates = new ArrayList<AttributeCertificate>();
		Element signature = signatureAt(index);
		List<Element> roles = new ArrayList<Element>(descendants(signature, "*", "CertifiedRole"));
		// The text of each of these elements is decoded as an attribute certificate. A single
		// unreadable one fails the whole call.
		roles.addAll(descendants(signature, "*", "X509AttributeCertificate"));
		for (Element role : roles) {
			try {
				certificates.add(new AttributeCertificate(base64(role)));
			} catch (IOException e) {
				throw new ParseException("A certified role of the XML signature cannot be read: " + e.getMessage(), 0);
			}
		}
		return certificates;
	}

	// ================= time stamps ==================================================================

	@Override
	public void addTimeStamp(TimeStampToken timeStamp, int index) throws ParseException {
		data(index).timeStamps.add(timeStamp);
	}

	@Override
	public void addUnsignedTimeStamp(TimeStampToken timeStamp, int index) throws ParseException {
		data(index).unsignedTimeStamps.add(timeStamp);
	}

	@Override
	public boolean isTimestamped(int index) {
		return getTimeStampTokens(index).length > 0;
	}

	/**
	 * @return the time of the first signature time stamp of the signer, null if none
	 */
	@Override
	public Date getRevocationTime(int index) {
		// The first readable token decides. Tokens are in the order of signature time stamps from
		// the document, then added ones, then unsigned ones.
		for (TimeStampToken token : getTimeStampTokens(index)) {
			try {
				return token.getTstInfo().getGenTime();
			} catch (ParseException e) {
				Logger.logWarning("A time stamp of the XML signature cannot be read: " + e.getMessage());
			}
		}
		return null;
	}

	@Override
	public TimeStampToken[] getTimeStampTokens(int index) {
		try {
			SignerData data = data(index);
			List<TimeStampToken> all = new ArrayList<TimeStampToken>(data.timeStamps);
			all.addAll(data.unsignedTimeStamps);
			return all.toArray(new TimeStampToken[0]);
		} catch (ParseException e) {
			Logger.logWarning("The time stamps of the XML signature cannot be read: " + e.getMessage());
			return new TimeStampToken[0];
		}
	}

	@Override
	public TimeStampToken[] getArchiveTimeStamps(int index) {
		try {
			return data(index).archiveTimeStamps.toArray(new TimeStampToken[0]);
		} catch (ParseException e) {
			Logger.logWarning("The archive time stamps of the XML signature cannot be read: " + e.getMessage());
			return new TimeStampToken[0];
		}
	}

	/**
	 * XML signatures have no CAdES archive time stamps of version 3.
	 */
	@Override
	public TimeStampToken[] getHashIndexTimeStamps(int index) {
		return new TimeStampToken[0];
	}

	@Override
	public boolean validateHashIndex(int signerIndex, int index) throws ParseException {
		// XML signatures have no archive time stamp hash index
		return false;
	}

	@Override
	public AtsHashIndexV3Attribute buildHashIndex() throws ParseException {
		throw new ParseException("XML signatures have no archive time stamp hash index.", 0);
	}

	@Override
	public byte[] computeHashForIndex(int hia, byte[] def, int signerIndex) throws ParseException {
		throw new ParseException("XML signatures have no archive time stamps of version 3.", 0);
	}

	@Override
	public byte[] computeHashWithIndex(AtsHashIndexV3Attribute ahi, byte[] def, int signerIndex)
			throws ParseException, IOException {
		throw new ParseException("XML signatures have no archive time stamps of version 3.", 0);
	}

	/**
	 * @return true if the signature carries archive time stamps
	 */
	@Override
	public boolean hasLongTermFlag(int index) {
		// archiveTimeStamps is filled only from the document, so time stamps added later do not
		// set this flag.
		return getArchiveTimeStamps(index).length > 0;
	}

	@Override
	public String toString() {
		return "XmlSignatureVerifier[" + signatures.size() + " signature(s)" + (selector == null ? "" : ", " + selector) + "]";
	}
}
