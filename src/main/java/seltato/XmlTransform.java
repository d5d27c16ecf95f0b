package seltato;

/**
 * A transform of a reference of an XML signature (W3C XML-Signature Syntax and Processing),
 * named by its algorithm URI.
 */
public enum XmlTransform
{
	/** Removes the Signature element that holds the reference from the signed data. */
	ENVELOPED_SIGNATURE("http://www.w3.org/2000/09/xmldsig#enveloped-signature"),
	/** Canonical XML 1.0 without comments. */
	C14N("http://www.w3.org/TR/2001/REC-xml-c14n-20010315"),
	/** Canonical XML 1.0 with comments; the parsed tree holds no comments. */
	C14N_WITH_COMMENTS("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");

	private final String uri;

	private XmlTransform(String uri)
	{
		this.uri = uri;
	}

	/**
	 * @return the Algorithm URI of the Transform element.
	 */
	public String getUri()
	{
		return uri;
	}

	/**
	 * @return the transform of the given Algorithm URI, or null if it is not one of these.
	 */
	public static XmlTransform fromUri(String uri)
	{
		// The URI must match exactly, case included. A null URI matches nothing, because
		// equals(null) is false.
		for (XmlTransform transform : values())
			if (transform.uri.equals(uri))
				return transform;
		// Callers must handle null for an algorithm not listed here.
		return null;
	}
}
