package seltato;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;
import java.util.Set;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * The SOAP form of the SecPKI protocol, as the SecPKI clients speak it (see
 * {@link SoapRequestUtils#buildSecPkiRequest(SecPKIRequest, String)}): a request is an HTTP POST whose SOAP
 * body holds an element named after the request, which holds the request object as an element named after
 * its class. The user name and PIN come as HTTP basic authentication, the organization's short name Base64
 * encoded in the header X-AuthorizeOrg. The response body holds a result element with the response object;
 * a response with a status other than 0 is sent as SOAP fault whose detail holds the response object.
 * The class also builds the XML schema parts of WSDL documents.
 */
public final class SoapCodec {

	private static final String SOAP_ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String SECPKI_NS = "http://vendor.example/ws/SecPKI/";

	private SoapCodec() {
	}

	/**
	 * Reads one HTTP request from the stream and decodes the SecPKI request of its SOAP body. A request that
	 * carries no SOAP request (another method than POST) is answered at once on the output stream.
	 *
	 * @param in the stream of the client, positioned at the start of the HTTP request
	 * @param out the stream to the client, used to answer requests that carry no SOAP request
	 * @param serviceName the name of the service, for the log
	 * @param debugFile (may be null) a file to store the SOAP request in
	 * @return the request, or null if the client has been answered already
	 * @throws StatusException if the body is no SOAP SecPKI request
	 * @throws IOException if reading or answering fails
	 */
	public static SecPKIRequest readRequest(InputStream in, OutputStream out, String serviceName, File debugFile)
			throws StatusException, IOException {
		HttpRequest3 httpRequest = new HttpRequest3(in);
		// Anything but POST gets a 405 SOAP fault and null. The caller must not answer again.
		if (!"POST".equals(httpRequest.getMethod())) {
			Logger.logWarning("The " + serviceName + " service got an HTTP " + httpRequest.getMethod()
					+ " request; SOAP requests are posted.");
			out.write(buildHttpResponse(405, "Method Not Allowed",
					buildErrorEnvelope(405, "Only HTTP POST requests carry SOAP requests.", null)));
			out.flush();
			return null;
		}
		// The body is read only for POST requests.
		httpRequest.readBody(in);
		if (null != debugFile) {
			// A failing debug copy is only logged; the request is still decoded.
			try {
				SecureFileUtil.writeFileTo(debugFile, httpRequest.getBody());
			} catch (IOException e) {
				Logger.logError("Could not write the SOAP request to '" + debugFile + "': " + e.getMessage());
			}
		}
		return decodeRequest(httpRequest, serviceName);
	}

	/**
	 * Decodes the SecPKI request of an HTTP request whose body has been read.
	 *
	 * @param httpRequest the HTTP request with a SOAP body
	 * @param serviceName the name of the service, for the messages
	 * @return the request, with the credentials of the HTTP request
	 * @throws StatusException if the body is no SOAP SecPKI request
	 */
	public static SecPKIRequest decodeRequest(HttpRequest3 httpRequest, String serviceName) throws StatusException {
		XmlElement requestElement;
		try {
			XmlElement envelope = XmlParser.parse(httpRequest.getBody());
			XmlElement soapBody = null == envelope ? null : envelope.getChild("Body");
			if (null == soapBody)
				throw new StatusException("The " + serviceName + " request has no SOAP body.");
			// Neither the operation nor the request element is looked up by a fixed name. The
			// request element's class name decides the type.
			XmlElement operation = soapBody.getChild((String) null);
			requestElement = null == operation ? null : operation.getChild((String) null);
			if (null == requestElement)
				throw new StatusException("The SOAP body of the " + serviceName + " request holds no request object.");
		} catch (ParseException e) {
			throw new StatusException("Cannot parse the SOAP request: " + e.getMessage(), e);
		}

		String className = requestElement.getClassName();
		Class<?> requestClass;
		try {
			// Not initialized, so naming a class runs no static initializer before the type check
			// below.
			requestClass = Class.forName(className, false, SoapCodec.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new StatusException("Unknown SecPKI request type '" + className + "'.", e);
		}
		// Any loadable class name could arrive, so only SecPKIRequest types reach fromSoapElement.
		if (!SecPKIRequest.class.isAssignableFrom(requestClass))
			throw new StatusException("The SOAP element '" + className + "' names no SecPKI request.");
		SecPKIRequest request = (SecPKIRequest) SoapRequestUtils.fromSoapElement(requestClass, requestElement);

		String userName = httpRequest.getBasicAuthUserName();
		String pin = httpRequest.getBasicAuthPassword();
		String org = httpRequest.getHeader("X-AuthorizeOrg");
		// The header carries the short name Base64 encoded. It is trimmed, then decoded as UTF-8.
		if (null != org)
			org = new String(Base64Codec.decode(org.trim()), StandardCharsets.UTF_8);
		// The request's credentials are replaced only if a user name or organization header came.
		// Without the header, the request's own short name is kept.
		if (null != userName || null != org)
			request.setApplicationPINAuthentication(userName, pin, null != org ? org : request.getOrgShortName());
		return request;
	}

	/**
	 * Encodes a response as HTTP response with a SOAP envelope. A response with status 0 is the result of
	 * the request; any other status makes a SOAP fault (HTTP status 500) whose code is the status and whose
	 * detail holds the response.
	 *
	 * @param response the response
	 * @param upperCaseNames whether the elements of the response's properties begin with an upper case
	 *            letter, as the SecPKI clients send and expect them
	 * @return the bytes of the HTTP response
	 */
	public static byte[] encodeResponse(SecPKIResponse response, boolean upperCaseNames) throws StatusException {
		Class<?> responseClass = response.getClass();
		XmlElement responseElement = SoapRequestUtils.toSoapElementWithCase(responseClass, response,
				responseClass.getName(), upperCaseNames);
		// A non-zero status becomes a 500 fault whose detail holds the whole response.
		if (0 != response.getStatusCode()) {
			return buildHttpResponse(500, "Internal Server Error",
					buildErrorEnvelope(response.getStatusCode(), response.getStatusMsg(), responseElement));
		}
		XmlElement soapBody = new XmlElement("soapenv", "Body");
		XmlElement envelope = createEnvelope(soapBody);
		XmlElement result = new XmlElement("secpki", "result");
		// The envelope declares only soapenv, xsd and xsi, so the SecPKI prefix is declared here.
		result.setAttribute("xmlns:secpki", SECPKI_NS);
		result.addChild(responseElement);
		soapBody.addChild(result);
		return buildHttpResponse(200, "OK", envelope.serialize().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Builds a SOAP envelope holding a fault, without XML declaration.
	 *
	 * @param errorCode the code of the fault
	 * @param errorMessage the text of the fault
	 * @param detail (may be null) the SecPKI response that describes the error
	 * @return the envelope, UTF-8 encoded
	 */
	public static byte[] buildErrorEnvelope(int errorCode, String errorMessage, XmlElement detail) {
		XmlElement soapBody = new XmlElement("soapenv", "Body");
		XmlElement envelope = createEnvelope(soapBody);
		XmlElement fault = new XmlElement("soapenv", "Fault");
		XmlElement faultCode = new XmlElement(null, "faultcode");
		faultCode.addChild(new XmlText(String.valueOf(errorCode), true));
		fault.addChild(faultCode);
		XmlElement faultString = new XmlElement(null, "faultstring");
		// A null message gives an empty faultstring.
		faultString.addChild(new XmlText(null == errorMessage ? "" : errorMessage, true));
		fault.addChild(faultString);
		if (null != detail) {
			XmlElement detailElement = new XmlElement(null, "detail");
			XmlElement wrapper = new XmlElement("secpki", "fault");
			wrapper.setAttribute("xmlns:secpki", SECPKI_NS);
			wrapper.addChild(detail);
			detailElement.addChild(wrapper);
			fault.addChild(detailElement);
		}
		soapBody.addChild(fault);
		return envelope.serialize().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Adds a type or element to an XML schema once: an element whose kind and name the schema got before is
	 * left out.
	 *
	 * @param schema the schema
	 * @param element the type or element, with its "name" attribute
	 * @param typeSet the kinds and names added to the schema so far; the element's is added
	 */
	public static void addSchemaElement(XmlElement schema, XmlElement element, Set<String> typeSet) {
		// The key is the element name, a colon and its "name" attribute. memberElement writes
		// "complexType:Name" keys into the same set, so both forms must match.
		String key = element.getName() + ':' + element.getAttributes().get("name");
		if (typeSet.add(key))
			schema.addChild(element);
	}

	/**
	 * Describes a Java type in an XML schema. A simple type (text, number, truth value, date, bytes) gives
	 * an element of the XML schema type; an array gives a named complex type holding a sequence of its
	 * elements; any other class gives a named complex type holding one optional element per property
	 * (getter). The named types of arrays elements and properties are added to the schema.
	 *
	 * @param type the Java type
	 * @param name the name of the element or type
	 * @param schema the schema the types the description refers to are added to
	 * @param typeSet the kinds and names added to the schema so far
	 * @return an "element" for a simple type, else a "complexType"
	 */
	public static XmlElement buildTypeElement(Class<?> type, String name, XmlElement schema, Set<String> typeSet) {
		String simpleType = simpleTypeOf(type);
		// This check comes before the array check, so byte[] becomes base64Binary, not an item
		// sequence.
		if (null != simpleType) {
			XmlElement element = new XmlElement("xsd", "element");
			element.setAttribute("name", name);
			element.setAttribute("type", simpleType);
			return element;
		}
		XmlElement complexType = new XmlElement("xsd", "complexType");
		complexType.setAttribute("name", name);
		// An array becomes "item" elements, each optional, with no upper bound.
		if (type.isArray()) {
			XmlElement sequence = new XmlElement("xsd", "sequence");
			complexType.addChild(sequence);
			sequence.addChild(memberElement(type.getComponentType(), "item", schema, typeSet, "unbounded"));
			return complexType;
		}
		XmlElement all = new XmlElement("xsd", "all");
		complexType.addChild(all);
		// getMethods includes inherited methods in no fixed order. The "all" group leaves element
		// order free, which suits this.
		for (Method method : type.getMethods()) {
			String property = propertyOf(method);
			if (null != property)
				all.addChild(memberElement(method.getReturnType(), property, schema, typeSet, "1"));
		}
		return complexType;
	}

	/**
	 * An optional element of a complex type; a member of a complex type refers to its own named type.
	 */
	private static XmlElement memberElement(Class<?> type, String name, XmlElement schema, Set<String> typeSet,
			String maxOccurs) {
		XmlElement member;
		if (null != simpleTypeOf(type)) {
			member = buildTypeElement(type, name, schema, typeSet);
		} else {
			// An array type is named after its component; for example, Foo[] gives "FooArray".
			String typeName = type.isArray() ? type.getComponentType().getSimpleName() + "Array" : type.getSimpleName();
			if (!typeSet.contains("complexType:" + typeName)) {
				// Marked first, so a type that refers to itself does not recurse.
				typeSet.add("complexType:" + typeName);
				// Added straight to the schema, since its key is already marked in typeSet.
				XmlElement namedType = buildTypeElement(type, typeName, schema, typeSet);
				schema.addChild(namedType);
			}
			member = new XmlElement("xsd", "element");
			member.setAttribute("name", name);
			member.setAttribute("type", "tns:" + typeName);
		}
		// Every member is optional.
		member.setAttribute("minOccurs", "0");
		member.setAttribute("maxOccurs", maxOccurs);
		return member;
	}

	/**
	 * @return the property a public getter reads (the name after "get" or "is"), or null for other methods
	 */
	private static String propertyOf(Method method) {
		// Excludes getClass and other Object methods, static methods, setters and void methods.
		if (method.getParameterCount() != 0 || Modifier.isStatic(method.getModifiers())
				|| method.getDeclaringClass() == Object.class || method.getReturnType() == void.class)
			return null;
		String methodName = method.getName();
		String property;
		// "get" alone is no property, and "is" counts only for boolean or Boolean. The capital
		// stays: getStatusCode gives "StatusCode".
		if (methodName.startsWith("get") && methodName.length() > 3)
			property = methodName.substring(3);
		else if (methodName.startsWith("is") && methodName.length() > 2
				&& (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class))
			property = methodName.substring(2);
		else
			return null;
		return property;
	}

	/**
	 * @return the XML schema type of a simple Java type, or null for other types
	 */
	private static String simpleTypeOf(Class<?> type) {
		if (type == String.class || type == char.class || type == Character.class)
			return "xsd:string";
		if (type == int.class || type == Integer.class)
			return "xsd:int";
		if (type == long.class || type == Long.class)
			return "xsd:long";
		if (type == short.class || type == Short.class)
			return "xsd:short";
		if (type == byte.class || type == Byte.class)
			return "xsd:byte";
		if (type == boolean.class || type == Boolean.class)
			return "xsd:boolean";
		if (type == float.class || type == Float.class)
			return "xsd:float";
		if (type == double.class || type == Double.class)
			return "xsd:double";
		// Subclasses of Date, such as java.sql.Timestamp, map to dateTime as well.
		if (Date.class.isAssignableFrom(type))
			return "xsd:dateTime";
		if (type == byte[].class)
			return "xsd:base64Binary";
		return null;
	}

	private static XmlElement createEnvelope(XmlElement soapBody) {
		XmlElement envelope = new XmlElement("soapenv", "Envelope");
		envelope.setAttribute("xmlns:soapenv", SOAP_ENVELOPE_NS);
		envelope.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
		envelope.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		envelope.addChild(soapBody);
		return envelope;
	}

	/**
	 * An HTTP response whose body is the SOAP envelope, preceded by the XML declaration.
	 */
	private static byte[] buildHttpResponse(int status, String reason, byte[] envelope) {
		// The envelopes come without a declaration; it is added here once and counted in
		// Content-Length.
		byte[] declaration = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n".getBytes(StandardCharsets.UTF_8);
		// HTTP/1.0 with an explicit length and Connection: close, so the client can read to the
		// end of the stream.
		String header = "HTTP/1.0 " + status + ' ' + reason
				+ "\r\nContent-Type: text/xml; charset=utf-8"
				+ "\r\nContent-Length: " + (declaration.length + envelope.length)
				+ "\r\nConnection: close\r\n\r\n";
		// The header holds only ASCII, so ISO-8859-1 yields one byte per character.
		byte[] headerBytes = header.getBytes(StandardCharsets.ISO_8859_1);
		byte[] response = new byte[headerBytes.length + declaration.length + envelope.length];
		System.arraycopy(headerBytes, 0, response, 0, headerBytes.length);
		System.arraycopy(declaration, 0, response, headerBytes.length, declaration.length);
		System.arraycopy(envelope, 0, response, headerBytes.length + declaration.length, envelope.length);
		return response;
	}
}
