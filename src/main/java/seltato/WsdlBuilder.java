package seltato;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import welroren.secpki.api.SecPKIRequest;

/**
 * Builds the WSDL 1.1 description of the SOAP services of the SecPKI API. The services and their
 * operations are the ones the SecPKI request classes of the program name: the request named
 * "welroren.secappserver.pki.PKIUserSecAppServer.reqSign" is the operation reqSign of the service
 * PKIUserSecAppServer. As {@link SoapCodec} reads and writes them, the SOAP body of a request holds an
 * element named after the request, which holds the request object as an element named after its class;
 * the body of the answer holds a result element with the response object.
 */
public final class WsdlBuilder {

	/**
	 * Used as the target namespace of both the definitions and the schema, and bound to "tns".
	 * Every qualified name a client sees depends on it.
	 */
	private static final String SECPKI_NS = "http://vendor.example/ws/SecPKI/";

	/** The packages searched for request classes. */
	private static final String[] REQUEST_PACKAGES = { "seltato", "welroren" };

	private WsdlBuilder() {
	}

	/**
	 * @param soapUrl the URL the SOAP requests are posted to
	 * @param serviceNames (may be null) the services to describe, by short or full name; null for all
	 * @return the WSDL document
	 * @throws IOException if the request classes cannot be listed
	 */
	public static HttpResponse build(String soapUrl, String[] serviceNames) throws IOException {
		// Services are sorted by short name and requests by full request name, so the document
		// comes out in the same order on every call.
		Map<String, Map<String, Class<?>>> services = listServices(serviceNames);

		XmlElement definitions = new XmlElement("wsdl", "definitions");
		definitions.setAttribute("targetNamespace", SECPKI_NS);
		definitions.setAttribute("xmlns:tns", SECPKI_NS);
		definitions.setAttribute("xmlns:wsdl", "http://schemas.xmlsoap.org/wsdl/");
		definitions.setAttribute("xmlns:soap", "http://schemas.xmlsoap.org/wsdl/soap/");
		definitions.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");

		XmlElement types = new XmlElement("wsdl", "types");
		definitions.addChild(types);
		XmlElement schema = new XmlElement("xsd", "schema");
		schema.setAttribute("targetNamespace", SECPKI_NS);
		schema.setAttribute("elementFormDefault", "qualified");
		types.addChild(schema);
		TreeSet<String> typeSet = new TreeSet<String>();

		// The class of the response object depends on the request, so the result holds any element.
		XmlElement any = new XmlElement("xsd", "any");
		any.setAttribute("processContents", "lax");
		// There is one "result" element and one "result" message for all operations. They are
		// added once, before the loop, and every output refers to them.
		SoapCodec.addSchemaElement(schema, wrapperElement("result", any), typeSet);
		definitions.addChild(message("result", "tns:result"));

		// Port types, bindings and services are collected here and appended after the loop. The
		// messages, which the loop adds directly, must come before them in WSDL 1.1.
		List<XmlElement> portTypes = new ArrayList<XmlElement>();
		List<XmlElement> bindings = new ArrayList<XmlElement>();
		List<XmlElement> serviceNodes = new ArrayList<XmlElement>();
		for (Map.Entry<String, Map<String, Class<?>>> service : services.entrySet()) {
			String serviceName = service.getKey();
			XmlElement portType = new XmlElement("wsdl", "portType");
			portType.setAttribute("name", serviceName + "PortType");
			portTypes.add(portType);

			XmlElement binding = new XmlElement("wsdl", "binding");
			binding.setAttribute("name", serviceName + "SoapBinding");
			binding.setAttribute("type", "tns:" + serviceName + "PortType");
			XmlElement soapBinding = new XmlElement("soap", "binding");
			soapBinding.setAttribute("style", "document");
			soapBinding.setAttribute("transport", "http://schemas.xmlsoap.org/soap/http");
			binding.addChild(soapBinding);
			bindings.add(binding);

			for (Map.Entry<String, Class<?>> request : service.getValue().entrySet()) {
				String requestName = request.getKey();
				Class<?> requestClass = request.getValue();
				// The operation name is the part after the last dot. For example,
				// "welroren.secappserver.pki.PKIUserSecAppServer.reqSign" gives "reqSign". It only
				// has to be unique within its own port type.
				String operationName = requestName.substring(requestName.lastIndexOf('.') + 1);

				// the request element holds the request object, named after its class
				String typeName = requestClass.getSimpleName();
				SoapCodec.addSchemaElement(schema, SoapCodec.buildTypeElement(requestClass, typeName, schema, typeSet),
						typeSet);
				XmlElement requestObject = new XmlElement("xsd", "element");
				// The inner element is named after the full class name, while its type uses the
				// simple name.
				requestObject.setAttribute("name", requestClass.getName());
				requestObject.setAttribute("type", "tns:" + typeName);
				SoapCodec.addSchemaElement(schema, wrapperElement(requestName, requestObject), typeSet);
				definitions.addChild(message(requestName, "tns:" + requestName));

				XmlElement operation = new XmlElement("wsdl", "operation");
				operation.setAttribute("name", operationName);
				XmlElement input = new XmlElement("wsdl", "input");
				input.setAttribute("message", "tns:" + requestName);
				operation.addChild(input);
				XmlElement output = new XmlElement("wsdl", "output");
				output.setAttribute("message", "tns:result");
				operation.addChild(output);
				portType.addChild(operation);

				XmlElement boundOperation = new XmlElement("wsdl", "operation");
				boundOperation.setAttribute("name", operationName);
				XmlElement soapOperation = new XmlElement("soap", "operation");
				// The SOAP action is the full request name, the same name as the input message and
				// the wrapper element.
				soapOperation.setAttribute("soapAction", requestName);
				boundOperation.addChild(soapOperation);
				boundOperation.addChild(literalBody("input"));
				boundOperation.addChild(literalBody("output"));
				binding.addChild(boundOperation);
			}

			XmlElement serviceNode = new XmlElement("wsdl", "service");
			serviceNode.setAttribute("name", serviceName);
			XmlElement port = new XmlElement("wsdl", "port");
			port.setAttribute("name", serviceName + "Soap");
			port.setAttribute("binding", "tns:" + serviceName + "SoapBinding");
			XmlElement address = new XmlElement("soap", "address");
			address.setAttribute("location", soapUrl);
			port.addChild(address);
			serviceNode.addChild(port);
			serviceNodes.add(serviceNode);
		}
		definitions.addChildren(portTypes);
		definitions.addChildren(bindings);
		definitions.addChildren(serviceNodes);

		// The content type names UTF-8 to match the bytes and the declaration that getDocument
		// writes.
		return new HttpResponse(definitions.getDocument(), "text/xml; charset=utf-8", null);
	}

	/**
	 * @return the request classes by request name, by short service name, of the wanted services
	 */
	private static Map<String, Map<String, Class<?>>> listServices(String[] serviceNames) throws IOException {
		// Any failure while listing classes is reported as an IOException, the only exception
		// build declares.
		List<String> classNames = new ArrayList<String>();
		try {
			for (String packageName : REQUEST_PACKAGES)
				classNames.addAll(ClassFinder.listClasses(packageName, true));
		} catch (RuntimeException e) {
			throw new IOException("Cannot list the SecPKI request classes: " + e.getMessage(), e);
		}

		Map<String, Map<String, Class<?>>> services = new TreeMap<String, Map<String, Class<?>>>();
		// Classes are loaded through the context class loader of the calling thread.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		for (String className : classNames) {
			SecPKIRequest request = newRequest(className, loader);
			// A class that is not a request, or whose request name is null, gives i = -1 and is
			// skipped.
			String requestName = null == request ? null : request.getRequestName();
			int i = null == requestName ? -1 : requestName.lastIndexOf('.');
			// Names without a dot, or with only a leading dot, have no service part and are
			// skipped.
			if (i <= 0)
				continue;
			String fullServiceName = requestName.substring(0, i);
			// The service is the last segment before the operation. For example,
			// "welroren.secappserver.pki.PKIUserSecAppServer" gives "PKIUserSecAppServer".
			// Services with the same short name in different packages are merged into one entry.
			String serviceName = fullServiceName.substring(fullServiceName.lastIndexOf('.') + 1);
			// A service is wanted if either its short or its full name is listed. A null list
			// selects every service.
			if (null != serviceNames && !isListed(serviceNames, serviceName) && !isListed(serviceNames, fullServiceName))
				continue;
			// A second class with the same request name replaces the first.
			services.computeIfAbsent(serviceName, k -> new TreeMap<String, Class<?>>()).put(requestName, request.getClass());
		}
		return services;
	}

	/**
	 * @return a new instance of a SecPKI request class, null for other classes and for classes that cannot
	 *         be instantiated without arguments
	 */
	private static SecPKIRequest newRequest(String className, ClassLoader loader) {
		try {
			// With initialize set to false, classes that turn out not to be requests never run
			// their static initializers.
			Class<?> type = Class.forName(className, false, loader);
			// Interfaces count as abstract here too, so they are skipped like abstract classes.
			if (!SecPKIRequest.class.isAssignableFrom(type) || Modifier.isAbstract(type.getModifiers()))
				return null;
			return (SecPKIRequest) type.getConstructor().newInstance();
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			return null;
		}
	}

	private static boolean isListed(String[] names, String name) {
		for (String listed : names) {
			// Null entries are ignored, and listed names are trimmed. The comparison is
			// case-sensitive.
			if (null != listed && name.equals(listed.trim()))
				return true;
		}
		return false;
	}

	/**
	 * @return an element of the schema holding the given element
	 */
	private static XmlElement wrapperElement(String name, XmlElement content) {
		// The element gets an anonymous complex type whose sequence holds just the given element.
		XmlElement element = new XmlElement("xsd", "element");
		element.setAttribute("name", name);
		XmlElement complexType = new XmlElement("xsd", "complexType");
		XmlElement sequence = new XmlElement("xsd", "sequence");
		sequence.addChild(content);
		complexType.addChild(sequence);
		element.addChild(complexType);
		return element;
	}

	private static XmlElement message(String name, String element) {
		XmlElement message = new XmlElement("wsdl", "message");
		message.setAttribute("name", name);
		XmlElement part = new XmlElement("wsdl", "part");
		// Every message has a single part named "parameters" that refers to one schema element, in
		// document/literal style.
		part.setAttribute("name", "parameters");
		part.setAttribute("element", element);
		message.addChild(part);
		return message;
	}

	private static XmlElement literalBody(String direction) {
		XmlElement node = new XmlElement("wsdl", direction);
		XmlElement body = new XmlElement("soap", "body");
		body.setAttribute("use", "literal");
		node.addChild(body);
		return node;
	}
}
