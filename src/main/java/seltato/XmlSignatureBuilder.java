package seltato;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Builds an enveloped XML signature (W3C XML-Signature Syntax and Processing) whose signature
 * value is computed outside, by a card or a soft key: the Signature element is placed into the
 * document, the references are digested, {@link #getSignedInfoBytes(boolean)} gives the
 * canonical SignedInfo to be signed, and {@link #prepare(byte[], X509CertImpl, X509CertImpl[])}
 * puts the signature value in.
 * Canonicalization is Canonical XML 1.0 (inclusive, without comments) of the parsed tree.
 */
public class XmlSignatureBuilder
{
	public static final String XMLDSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
	private static final String XMLDSIG_MORE = "http://www.w3.org/2001/04/xmldsig-more#";
	private static final String XMLDSIG_MORE_2007 = "http://www.w3.org/2007/05/xmldsig-more#";

	private static final SecureRandom ID_RANDOM = new SecureRandom();

	private final String prefix;
	private final String signatureId;
	private final String referenceId;
	private final Digest digest;
	private final boolean pss;
	private final String keyType;
	private final Date signingTime;
	private final boolean signingTimeIncluded;
	private final boolean omitKeyInfo;
	private final XmlElement signatureElement;
	private final XmlElement signedInfo;
	private final List<XmlReference> references = new ArrayList<>();
	private XmlElement keyInfo;
	private XmlElement x509Data;
	private boolean propertiesAdded;

	/**
	 * @param sigNamespace        the namespace prefix of the signature elements, "" for the
	 *                            default namespace.
	 * @param signatureId         the Id attribute of the Signature element; one is created if
	 *                            null.
	 * @param referenceId         the Id of the reference to the document.
	 * @param digest              the digest method of the references and of the signature.
	 * @param pss                 whether an RSA key signs with PSS padding.
	 * @param keyType             "rsa" or "ecdsa".
	 * @param signingTime         the signing time.
	 * @param signingTimeIncluded whether the signing time goes into a signed SignatureProperty.
	 * @param omitKeyInfo         whether the signature carries no KeyInfo.
	 */
	public XmlSignatureBuilder(String sigNamespace, String signatureId, String referenceId, Digest digest, boolean pss, String keyType,
			Date signingTime, boolean signingTimeIncluded, boolean omitKeyInfo)
	{
		this.prefix = null == sigNamespace || sigNamespace.isEmpty() ? null : sigNamespace;
		this.signatureId = null == signatureId ? createId("sig-id", null) : signatureId;
		this.referenceId = referenceId;
		this.digest = digest;
		this.pss = pss;
		this.keyType = keyType;
		this.signingTime = null == signingTime ? new Date() : signingTime;
		this.signingTimeIncluded = signingTimeIncluded;
		this.omitKeyInfo = omitKeyInfo;
		signatureElement = new XmlElement(prefix, "Signature");
		signatureElement.declareNamespace(prefix, XMLDSIG_NS);
		signatureElement.setAttribute("Id", this.signatureId);
		signedInfo = new XmlElement(prefix, "SignedInfo");
		XmlElement c14nMethod = new XmlElement(prefix, "CanonicalizationMethod");
		c14nMethod.setAttribute("Algorithm", XmlTransform.C14N.getUri());
		signedInfo.addChild(c14nMethod);
		XmlElement signatureMethod = new XmlElement(prefix, "SignatureMethod");
		signatureMethod.setAttribute("Algorithm", getSignatureMethodUri());
		signedInfo.addChild(signatureMethod);
		signatureElement.addChild(signedInfo);
		signatureElement.addTextElement("SignatureValue", "");
	}

	/**
	 * @param prefix the start of the Id, e.g. "ref-id".
	 * @param random the random source, a secure one if null.
	 * @return an Id value: the prefix, a dash and 16 random hex digits.
	 */
	public static String createId(String prefix, Random random)
	{
		byte[] bytes = new byte[8];
		(null == random ? ID_RANDOM : random).nextBytes(bytes);
		return prefix + '-' + String.format("%016x", new BigInteger(1, bytes));
	}

	/**
	 * @return the URI of the SignatureMethod for the digest, the key type and the padding.
	 */
	public String getSignatureMethodUri()
	{
		String name = digest.getAlgorithmName().toLowerCase();
		if (name.startsWith("sha-"))
			name = "sha" + name.substring(4);
		if ("ecdsa".equals(keyType))
			return XMLDSIG_MORE + "ecdsa-" + name;
		if (pss)
			return XMLDSIG_MORE_2007 + name + "-rsa-MGF1";
		if ("sha1".equals(name))
			return XMLDSIG_NS + "rsa-sha1";
		return XMLDSIG_MORE + "rsa-" + name;
	}

	/**
	 * @return the Signature element, to be inserted into the document before references are added.
	 */
	public XmlElement getSignatureElement()
	{
		return signatureElement;
	}

	/**
	 * Adds a reference and digests the data it references.
	 * @param uri               "" for the whole document, "#id" for an element.
	 * @param referenceId       the Id of the reference, or null.
	 * @param inclusivePrefixes not used by inclusive canonicalization, which keeps all namespaces.
	 * @param hash              the digest method.
	 * @param type              the Type of the reference, or null.
	 * @param transforms        the transforms; null for the enveloped signature transform
	 *                          followed by canonicalization.
	 * @throws ParseException if the referenced data are not found.
	 */
	public void addReference(String uri, String referenceId, String inclusivePrefixes, Digest hash, XmlReference.Type type, XmlTransform[] transforms) throws ParseException
	{
		XmlTransform[] used = null != transforms ? transforms : new XmlTransform[] { XmlTransform.ENVELOPED_SIGNATURE, XmlTransform.C14N };
		XmlReference reference = new XmlReference(uri, referenceId, type, used, null == hash ? digest : hash);
		reference.computeDigest(getDocumentElement(), signatureElement);
		references.add(reference);
		signedInfo.addChild(reference.toElement(prefix));
	}

	private XmlElement getDocumentElement()
	{
		XmlElement root = signatureElement;
		while (root.getParent() instanceof XmlElement)
			root = (XmlElement) root.getParent();
		return root;
	}

	private XmlElement getKeyInfo()
	{
		if (null == keyInfo)
		{
			keyInfo = new XmlElement(prefix, "KeyInfo");
			x509Data = new XmlElement(prefix, "X509Data");
			keyInfo.addChild(x509Data);
			// After SignedInfo and SignatureValue, before any Object.
			signatureElement.insertChild(2, keyInfo);
		}
		return keyInfo;
	}

	/**
	 * Adds the signer's certificate to the KeyInfo.
	 * @param include whether the certificate itself goes in; otherwise only its issuer and serial
	 *                number.
	 */
	public void addCertificate(X509CertImpl cert, boolean include)
	{
		if (null == cert || omitKeyInfo && !include)
			return;
		getKeyInfo();
		if (include)
			x509Data.addTextElement("X509Certificate", Base64Codec.encode(cert.getDerEncoded()));
		else
		{
			XmlElement issuerSerial = new XmlElement(prefix, "X509IssuerSerial");
			issuerSerial.addTextElement("X509IssuerName", cert.getIssuer().toRfc2253String());
			issuerSerial.addTextElement("X509SerialNumber", cert.getSerialNumber().toString());
			x509Data.addChild(issuerSerial);
		}
	}

	/**
	 * Adds encoded attribute certificates to the KeyInfo; null entries are skipped.
	 * @param include whether they go in at all.
	 */
	public void addAttributeCertificates(byte[][] attributeCerts, boolean include)
	{
		if (!include || null == attributeCerts)
			return;
		for (byte[] attributeCert : attributeCerts)
			if (null != attributeCert)
			{
				getKeyInfo();
				x509Data.addTextElement("X509Certificate", Base64Codec.encode(attributeCert));
			}
	}

	/**
	 * Adds the signing time as a SignatureProperty of an Object, with a reference to it.
	 */
	private void addSigningTimeProperty() throws ParseException
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String propertiesId = createId("prop-id", null);
		XmlElement object = new XmlElement(prefix, "Object");
		XmlElement properties = new XmlElement(prefix, "SignatureProperties");
		properties.setAttribute("Id", propertiesId);
		XmlElement property = new XmlElement(prefix, "SignatureProperty");
		property.setAttribute("Target", "#" + signatureId);
		property.addTextElement("SigningTime", format.format(signingTime));
		properties.addChild(property);
		object.addChild(properties);
		signatureElement.addChild(object);
		addReference("#" + propertiesId, null, "", digest, XmlReference.Type.SIGNATURE_PROPERTIES, new XmlTransform[] { XmlTransform.C14N });
	}

	/**
	 * @param hashed whether the digest of the canonical SignedInfo is returned, the hash that the
	 *               card signs; otherwise the canonical form itself.
	 * @return the SignedInfo element, completed with the signing time reference if wanted.
	 * @throws ParseException if a reference cannot be digested.
	 */
	public byte[] getSignedInfoBytes(boolean hashed) throws ParseException
	{
		if (signingTimeIncluded && !propertiesAdded)
		{
			propertiesAdded = true;
			addSigningTimeProperty();
		}
		byte[] canonical = canonicalize(signedInfo, null);
		return hashed ? digest.newInstance().digest(canonical) : canonical;
	}

	/**
	 * The id of the reference to the document.
	 */
	public String getReferenceId()
	{
		return referenceId;
	}

	/**
	 * Puts the signature value in, after the card signed the canonical SignedInfo.
	 * @param signatureValue the signature; an ECDSA signature in DER form is converted to the
	 *                       r||s form of XML signatures; one already in r||s form is used as it is.
	 * @param cert           the signer's certificate, added to the KeyInfo if none is there yet.
	 * @param chain          further certificates for the KeyInfo, or null.
	 * @throws ParseException if an ECDSA signature in DER form cannot be decoded.
	 */
	public void prepare(byte[] signatureValue, X509CertImpl cert, X509CertImpl[] chain) throws ParseException
	{
		byte[] value = signatureValue;
		if ("ecdsa".equals(keyType) && null != value && value.length > 8 && value[0] == 0x30 && isDerSequence(value))
			value = ecdsaDerToConcat(value);
		XmlElement valueElement = signatureElement.getChildren(prefix == null ? "SignatureValue" : prefix + ":SignatureValue")[0];
		valueElement.close();
		valueElement.addChild(new XmlText(Base64Codec.encode(null == value ? new byte[0] : value), true));
		if (null == keyInfo && !omitKeyInfo && null != cert)
			addCertificate(cert, true);
		if (null != chain && !omitKeyInfo)
			for (X509CertImpl c : chain)
				if (null != c)
					addCertificate(c, true);
	}

	private static byte[] ecdsaDerToConcat(byte[] der) throws ParseException
	{
		int pos = 2;
		if ((der[1] & 0x80) != 0)
			pos += der[1] & 0x7f;
		byte[][] parts = new byte[2][];
		for (int i = 0; i < 2; i++)
		{
			if (pos + 2 > der.length || der[pos] != 0x02)
				throw new ParseException("ECDSA signature is no DER sequence of two integers", pos);
			int len = der[pos + 1] & 0xff;
			if (pos + 2 + len > der.length)
				throw new ParseException("ECDSA signature is truncated", pos);
			parts[i] = new BigInteger(1, java.util.Arrays.copyOfRange(der, pos + 2, pos + 2 + len)).toByteArray();
			pos += 2 + len;
		}
		int size = Math.max(strip(parts[0]).length, strip(parts[1]).length);
		byte[] out = new byte[2 * size];
		byte[] r = strip(parts[0]);
		byte[] s = strip(parts[1]);
		System.arraycopy(r, 0, out, size - r.length, r.length);
		System.arraycopy(s, 0, out, 2 * size - s.length, s.length);
		return out;
	}

	private static byte[] strip(byte[] value)
	{
		int i = 0;
		while (i < value.length - 1 && value[i] == 0)
			i++;
		return java.util.Arrays.copyOfRange(value, i, value.length);
	}

	private static boolean isDerSequence(byte[] der)
	{
		int pos = 2;
		int len = der[1] & 0xff;
		if (len == 0x81)
		{
			len = der[2] & 0xff;
			pos = 3;
		}
		else if (len > 0x7f)
			return false;
		if (pos + len != der.length)
			return false;
		for (int i = 0; i < 2; i++)
		{
			if (pos + 2 > der.length || der[pos] != 0x02)
				return false;
			pos += 2 + (der[pos + 1] & 0xff);
		}
		return pos == der.length;
	}

	/**
	 * Canonical XML 1.0 without comments of an element and its subtree: the namespaces inherited
	 * from the ancestors are declared on the element, namespace declarations come before the
	 * attributes, both sorted, empty elements get an end tag.
	 * @param element  the apex of the subtree.
	 * @param excluded an element of the subtree left out (the enveloped signature), or null.
	 * @return the UTF-8 bytes.
	 */
	public static byte[] canonicalize(XmlElement element, XmlElement excluded)
	{
		Map<String, String> inherited = new TreeMap<>();
		for (XmlNode node = element.getParent(); node instanceof XmlElement; node = node.getParent())
			for (Map.Entry<String, String> attr : ((XmlElement) node).getAttributes().entrySet())
				if (isNamespace(attr.getKey()) && !inherited.containsKey(attr.getKey()))
					inherited.put(attr.getKey(), attr.getValue());
		StringBuilder sb = new StringBuilder();
		write(sb, element, inherited, excluded);
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static boolean isNamespace(String name)
	{
		return name.equals("xmlns") || name.startsWith("xmlns:");
	}

	private static void write(StringBuilder sb, XmlElement element, Map<String, String> inherited, XmlElement excluded)
	{
		if (element == excluded)
			return;
		Map<String, String> namespaces = new TreeMap<>(inherited);
		Map<String, String> attributes = new TreeMap<>();
		for (Map.Entry<String, String> attr : element.getAttributes().entrySet())
			if (isNamespace(attr.getKey()))
				namespaces.put(attr.getKey(), attr.getValue());
			else
				attributes.put(attr.getKey(), attr.getValue());
		sb.append('<').append(element.getQualifiedName());
		// An empty default namespace is only output when it undeclares one.
		if ("".equals(namespaces.get("xmlns")) && !inherited.containsKey("xmlns"))
			namespaces.remove("xmlns");
		for (Map.Entry<String, String> ns : namespaces.entrySet())
			sb.append(' ').append(ns.getKey()).append("=\"").append(escape(ns.getValue(), true)).append('"');
		for (Map.Entry<String, String> attr : attributes.entrySet())
			sb.append(' ').append(attr.getKey()).append("=\"").append(escape(attr.getValue(), true)).append('"');
		sb.append('>');
		for (XmlNode child : childNodes(element))
		{
			if (child instanceof XmlText)
				sb.append(escape(((XmlText) child).getValue(), false));
			else if (child instanceof XmlElement)
				write(sb, (XmlElement) child, new TreeMap<>(), excluded);
		}
		sb.append("</").append(element.getQualifiedName()).append('>');
	}

	private static List<XmlNode> childNodes(XmlElement element)
	{
		return element.getChildNodes();
	}

	private static String escape(String s, boolean inAttribute)
	{
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': if (inAttribute) sb.append(c); else sb.append("&gt;"); break;
				case '"': if (inAttribute) sb.append("&quot;"); else sb.append(c); break;
				case '\t': if (inAttribute) sb.append("&#x9;"); else sb.append(c); break;
				case '\n': if (inAttribute) sb.append("&#xA;"); else sb.append(c); break;
				case '\r': sb.append("&#xD;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
