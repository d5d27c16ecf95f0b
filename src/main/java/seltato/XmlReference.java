package seltato;

import java.text.ParseException;

/**
 * One Reference of the SignedInfo of an XML signature: the URI of the signed data, its
 * transforms, the digest method and the digest value.
 */
public class XmlReference
{
	/**
	 * The Type attribute of a reference (W3C XML-Signature, ETSI XAdES).
	 */
	public enum Type
	{
		OBJECT("http://www.w3.org/2000/09/xmldsig#Object"),
		MANIFEST("http://www.w3.org/2000/09/xmldsig#Manifest"),
		SIGNATURE_PROPERTIES("http://www.w3.org/2000/09/xmldsig#SignatureProperties"),
		SIGNED_PROPERTIES("http://uri.etsi.org/01903#SignedProperties");

		private final String uri;

		private Type(String uri)
		{
			this.uri = uri;
		}

		public String getUri()
		{
			return uri;
		}
	}

	private final String uri;
	private final String id;
	private final Type type;
	private final XmlTransform[] transforms;
	private final Digest digest;
	private byte[] digestValue;

	/**
	 * @param uri        the URI of the signed data: "" for the whole document, "#id" for the
	 *                   element with that Id attribute.
	 * @param id         the Id attribute of the reference, or null.
	 * @param type       the Type attribute, or null.
	 * @param transforms the transforms, or null for none.
	 * @param digest     the digest method.
	 */
	public XmlReference(String uri, String id, Type type, XmlTransform[] transforms, Digest digest)
	{
		this.uri = null == uri ? "" : uri;
		this.id = id;
		this.type = type;
		this.transforms = null == transforms ? new XmlTransform[0] : transforms;
		this.digest = digest;
	}

	public String getUri()
	{
		return uri;
	}

	public String getId()
	{
		return id;
	}

	public Type getType()
	{
		return type;
	}

	public XmlTransform[] getTransforms()
	{
		return transforms;
	}

	public byte[] getDigestValue()
	{
		return digestValue;
	}

	/**
	 * Digests the referenced data of the document: the whole document for "", the element with
	 * the Id attribute for "#id"; with the enveloped signature transform the given Signature
	 * element is left out.
	 * @param document the document element.
	 * @param signature the Signature element that holds this reference.
	 * @throws ParseException if the URI does not select an element of the document.
	 */
	public byte[] computeDigest(XmlElement document, XmlElement signature) throws ParseException
	{
		XmlElement target;
		if (uri.isEmpty())
			target = document;
		else if (uri.startsWith("#"))
		{
			target = findById(document, uri.substring(1));
			if (null == target)
				throw new ParseException("No element with Id \"" + uri.substring(1) + "\" found for reference.", 0);
		}
		else
			throw new ParseException("Only same-document references are supported: " + uri, 0);
		boolean enveloped = false;
		for (XmlTransform transform : transforms)
			enveloped |= transform == XmlTransform.ENVELOPED_SIGNATURE;
		byte[] data = XmlSignatureBuilder.canonicalize(target, enveloped ? signature : null);
		Digest md = digest.newInstance();
		digestValue = md.digest(data);
		return digestValue;
	}

	/**
	 * @return the element itself or the first descendant whose Id (or ID, id) attribute has the
	 *         value, or null.
	 */
	public static XmlElement findById(XmlElement element, String id)
	{
		java.util.Map<String, String> attributes = element.getAttributes();
		if (id.equals(attributes.get("Id")) || id.equals(attributes.get("ID")) || id.equals(attributes.get("id")))
			return element;
		for (XmlElement child : element.getChildren(null))
		{
			XmlElement found = findById(child, id);
			if (null != found)
				return found;
		}
		return null;
	}

	/**
	 * @return the Reference element, in the namespace prefix of the signature.
	 */
	public XmlElement toElement(String prefix)
	{
		XmlElement reference = new XmlElement(prefix, "Reference");
		if (null != id)
			reference.setAttribute("Id", id);
		if (null != type)
			reference.setAttribute("Type", type.getUri());
		reference.setAttribute("URI", uri);
		if (transforms.length > 0)
		{
			XmlElement transformsElement = new XmlElement(prefix, "Transforms");
			for (XmlTransform transform : transforms)
			{
				XmlElement transformElement = new XmlElement(prefix, "Transform");
				transformElement.setAttribute("Algorithm", transform.getUri());
				transformsElement.addChild(transformElement);
			}
			reference.addChild(transformsElement);
		}
		XmlElement digestMethod = new XmlElement(prefix, "DigestMethod");
		digestMethod.setAttribute("Algorithm", digest.getAlgorithmUri());
		reference.addChild(digestMethod);
		reference.addTextElement("DigestValue", Base64Codec.encode(null == digestValue ? new byte[0] : digestValue));
		return reference;
	}
}
