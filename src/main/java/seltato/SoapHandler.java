/*
 * Serves one HTTP exchange for the signing service. It reads the request and then does one of two
 * things: it writes a WSDL describing the sign and verify operations, or it parses a SOAP
 * envelope, dispatches on the operation element's name to the signer, and writes a complete HTTP
 * response. The two MethodDescriptor fields drive both the WSDL schema and the element names of
 * each SOAP response. Failures inside the signer become SOAP error envelopes with status 500.
 * Malformed or unknown requests throw StatusException to the caller, and no response is written.
 * When debug files are given, they receive copies of the request body and of the response bytes.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.TreeSet;

/**
 * Class that handles incoming HTTP requests, answering with the WSDL of the
 * service or parsing SOAP calls for SecSigner methods from the HTTP body.
 *
 */
public class SoapHandler {
  	/**
  	 * Describes sign for the WSDL and for naming response elements. processSoapRequest reads these
  	 * same parameter names as literal child names, so renaming a parameter here means changing it
  	 * there too.
  	 */
  	private MethodDescriptor signOperation =
  	new MethodDescriptor(
			"sign",
			new ParameterDescriptor[] {
		    new ParameterDescriptor(DocumentData[].class, "SignatureRecord"),
		    new ParameterDescriptor(byte[][].class, "CipherCert"),
		    new ParameterDescriptor(byte[].class, "SignatureKey"),
		    new ParameterDescriptor(byte[].class, "SignatureCert"),
		    new ParameterDescriptor(byte[][].class, "AttributeCert"),
		    new ParameterDescriptor(Boolean.class, "Modal"),
		    new ParameterDescriptor(Boolean.class, "AlwaysOnTop") },
			SignResponse.class);

	/**
	 * Describes verify; its return type VerifyResponse2 is what buildTypeElement turns into the
	 * VerifyRes schema type, so the WSDL result shape follows that class.
	 */
	private MethodDescriptor verifyOperation =
	new MethodDescriptor(
	  "verify",
		new ParameterDescriptor[] {
	    new ParameterDescriptor(DocumentData[].class, "SignatureRecord"),
	    new ParameterDescriptor(byte[][].class, "ExternSignersCertsDer"),
      new ParameterDescriptor(Boolean.class, "AllowSig"),
      new ParameterDescriptor(Boolean.class, "OfferFileOpenDlg"),
      new ParameterDescriptor(Boolean.class, "OcspMandatory")},
	  VerifyResponse2.class);


	/**
	 * In this class it only switches on logging of each parameter while the WSDL is built.
	 */
	private boolean debugEnabled;
	
	public SoapHandler (boolean debugEnabled) {
		this.debugEnabled = debugEnabled;
	} // constructor


	/**
	 * Handle a SecSigner request.
	 *
	 * @param in initial HTTP request, either for the WSDL or with one of the
	 *    operations sign and verify on SignatureRecord(s) to process
	 * @param out HTTP response answering in response to the request
	 * @param serverUrl Url of the server we run in
	 * @param debugRequestFile The filename to write the complete request to, or
	 * null if none.
	 * @param debugResponseFile  The filename to write the complete response to,
	 * or null if none.
	 * @param signer reference to the the current SecSigner instance
	 * @throws IOException
	 * @throws StatusException
	 * @throws UnsupportedEncodingException
	 */
	public void handleRequest (
	  InputStream in,
	  OutputStream out,
	  String serverUrl,
	  File debugRequestFile,
	  File debugResponseFile,
	  CryptoFacade signer)
		throws
			IOException,
			StatusException,
			UnsupportedEncodingException
	{
		// The body returned by getBody() is written to the debug file first, and the bytes copied
		// by copyBody are appended to it later, so the file holds both in that order.
		HttpRequest3 hr2 = new HttpRequest3(in);
		if (null != debugRequestFile)
			FileUtil.writeFile(debugRequestFile, hr2.getBody());

		Logger.logTrace("HTTP request URL " + hr2.getRequestUrl());
    boolean appendXmlBody;
		// request type 1 asks for the WSDL
		if (hr2.getRequestType() == 1) writeWsdl(out, serverUrl);
		else {
		   appendXmlBody = false;
			// The rest of the body is buffered in memory so the whole SOAP message is available as
			// one byte array to parse.
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			hr2.copyBody(in, byteOut, appendXmlBody);

      byte[] req = byteOut.toByteArray();
      if (null != debugRequestFile)
				SecureFileUtil.appendToFile(debugRequestFile, req);
      // The charset comes from the HTTP request and may be null, in which case processSoapRequest
      // parses without one.
      processSoapRequest(req, hr2.getCharset(), out, debugResponseFile, signer);
		} //else

	} // handleRequest()


	/**
	 * Builds the full HTTP response bytes (status line, headers, XML declaration and envelope). A
	 * non-null errorMessage alone selects the error path; sr is then ignored and errorCode goes
	 * into the error envelope.
	 */
	private static byte[] buildHttpResponse (
    MethodDescriptor operation, 
    SignatureResponse2 sr,
    int errorCode,
    String errorMessage)
		throws StatusException
	{
		// Callers pass a null message on success. Any non-null message, even with errorCode 0,
		// yields a fault and status 500.
		boolean isError = null != errorMessage;
		byte[] soapEnvelope
	  = isError ?
    SoapCodec.buildErrorEnvelope(errorCode, errorMessage, null) 
    : buildSoapEnvelope(operation, sr);

		int contentLength;
		byte[] output;
		// If the envelope builder yields null, the response carries headers only and declares
		// Content-Length 0.
		if (soapEnvelope == null) {
		  contentLength = 0;
		  output = null;
    } else {
      // The declaration is 38 ASCII bytes, so a 200-byte envelope gives an output of 238 bytes,
      // and that is the Content-Length sent.
      byte[] header = "<?xml version=\"1.0\" encoding=\"utf-8\"?>".getBytes(StandardCharsets.UTF_8);
      output = new byte[soapEnvelope.length + header.length];
      System.arraycopy(header, 0, output, 0, header.length);
      System.arraycopy(soapEnvelope, 0, output, header.length, soapEnvelope.length);
      contentLength = output.length;
    } // else

    // Connection: close is sent because SoapServer closes the socket after each request.
    String headerText
      = "HTTP/1.1 "
      + (isError ?
        "500 Internal Server Error"
        : "200 OK")
      + "\r\nServer: SecSigner/" + VersionInfo.getVersion()
      + "\r\nContent-Type: text/xml;charset=utf-8"
      + "\r\nContent-Length: " + contentLength
      + "\r\nConnection: close"
      + "\r\n\r\n";

    // The body is copied in only when present, so the header-only case leaves the array exactly as
    // long as the headers.
    byte[] headerBytes = headerText.getBytes(StandardCharsets.UTF_8);
    byte[] httpResponse = new byte[headerBytes.length + contentLength];
    System.arraycopy(headerBytes, 0, httpResponse, 0, headerBytes.length);
    if (output != null)
      System.arraycopy(output, 0, httpResponse, headerBytes.length, contentLength);

    return httpResponse;
	} // buildHttpResponse()


	/**
	 * Wraps the response as Envelope, Body, <Name>Result, <Name>Res, matching the SignResult and
	 * VerifyResult elements the WSDL declares. A null response throws instead of producing an
	 * empty body.
	 */
	private static byte[] buildSoapEnvelope(
    MethodDescriptor operation, 
		SignatureResponse2 sr)
		throws StatusException
	{
		if (sr == null)
			throw new StatusException("No SignatureRecords to return to client.");

		XmlElement envelope = new XmlElement("soapenv", "Envelope");
		envelope.addNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
		envelope.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		envelope.addNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
		// The empty prefix maps the service namespace onto the unprefixed result elements created
		// below.
		envelope.addNamespace("", "http://vendor.example/ws/SecPKI/");

		XmlElement body = new XmlElement("soapenv", "Body");
		envelope.addChild(body);

		// The runtime class is passed, so a VerifyResponse2 is encoded as that type and its result
		// code is included, not just the base records.
		XmlElement res = SoapRequestUtils.toSoapElement(
			sr.getClass(),
			sr,
			operation.getCapitalizedName() + "Res");

		XmlElement result = new XmlElement(null, operation.getCapitalizedName() + "Result");
		result.addChild(res);
		body.addChild(result);

		try {
		  return envelope.toXmlString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
		  // In both dispatch branches this call runs inside a try, so an encoding failure here is
		  // turned into a 500 fault response rather than escaping.
		  throw new StatusException("Could not encode response SOAP envelope: "+ e, e);
		}
	} // buildSoapEnvelope()


	/**
	 * Return a WSDL file with information about the signer's API.
	 *
	 * @param out
	 * @param serverUrl
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 * @throws StatusException
	 */
	private final void writeWsdl (
	  OutputStream out, 
	  String serverUrl)
		throws UnsupportedEncodingException, IOException, StatusException
	{
    // Every loop below walks this array in order, so sign always precedes verify in the schema,
    // binding and port type.
    MethodDescriptor[] operations = new MethodDescriptor[2];
    operations[0] = signOperation;
    operations[1] = verifyOperation;

		Logger.logInfo("Returning a web service definition of SecSigner to the client." );

		// Namespaces are declared here as plain xmlns attributes, and the tns prefix is what every
		// type and message reference below relies on.
		XmlElement rootNode = new XmlElement("wsdl", "definitions");
		rootNode.setAttribute("targetNamespace", "http://vendor.example/ws/SecPKI/");
		rootNode.setAttribute("xmlns:tns", "http://vendor.example/ws/SecPKI/");
		rootNode.setAttribute("xmlns:wsdl", "http://schemas.xmlsoap.org/wsdl/");
		rootNode.setAttribute("xmlns:soapenv", "http://schemas.xmlsoap.org/wsdl/soap/");
		rootNode.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");

		// the service definition tells the client where to go to
		XmlElement service = new XmlElement("wsdl", "service");
		service.setAttribute("name", "SecSigner");
		// The service element is built now but appended to the root last, after portType and
		// binding.
		XmlElement port = new XmlElement("wsdl", "port");
	  port.setAttribute("name", "SecSignerSoap");
	  port.setAttribute("binding", "tns:SecSignerSoapBinding");
	  service.addChild(port);
	  XmlElement address = new XmlElement("soapenv", "address");
	  address.setAttribute("location", serverUrl);
	  port.addChild(address);

		XmlElement types = new XmlElement("wsdl", "types");
		rootNode.addChild(types);

    XmlElement schema = new XmlElement("xsd", "schema");
    // One TreeSet is shared by every SoapCodec schema call and by buildComplexType, so all of them
    // work from the same record for the whole schema.
    TreeSet<String> typeSet = new TreeSet<String>();

  	// For each operation the schema gains four top-level entries: an element named after the
  	// method that wraps an optional <method>Req; the complex type <Name>Req holding the
  	// parameters; the element <Name>Result that wraps an optional <Name>Res; and the type
  	// <Name>Res built from the return type.
  	for (MethodDescriptor operation : operations) {
      XmlElement requestNode = new XmlElement("xsd", "element");
      requestNode.setAttribute("name", operation.getMethodName());
  	  SoapCodec.addSchemaElement(schema, requestNode, typeSet);

    	XmlElement complexType = new XmlElement("xsd", "complexType");
    	requestNode.addChild(complexType);

    	XmlElement all = new XmlElement("xsd", "all");
    	complexType.addChild(all);

      // This nesting matches what processSoapRequest reads: under the operation element, the first
      // child holds the parameters as its own children.
      XmlElement reqElement = new XmlElement("xsd", "element");
    	reqElement.setAttribute("name", operation.getMethodName() + "Req");
      reqElement.setAttribute("type", "tns:" + operation.getCapitalizedName() + "Req");
    	reqElement.setAttribute("minOccurs", "0");
    	reqElement.setAttribute("maxOccurs", "1");
    	all.addChild(reqElement);

    	XmlElement reqNode = buildComplexType(operation, operation.getCapitalizedName() + "Req", schema, typeSet);
    	SoapCodec.addSchemaElement(schema, reqNode, typeSet);


      XmlElement resultNode = new XmlElement("xsd", "element");
      resultNode.setAttribute("name", operation.getCapitalizedName() + "Result");
      SoapCodec.addSchemaElement(schema, resultNode, typeSet);

      complexType = new XmlElement("xsd", "complexType");
    	resultNode.addChild(complexType);

    	all = new XmlElement("xsd", "all");
    	complexType.addChild(all);

    	XmlElement resElement = new XmlElement("xsd", "element");
    	resElement.setAttribute("name", operation.getCapitalizedName() + "Res");
    	resElement.setAttribute("type", "tns:" + operation.getCapitalizedName() + "Res");
    	resElement.setAttribute("minOccurs", "0");
    	resElement.setAttribute("maxOccurs", "1");
    	all.addChild(resElement);

    	XmlElement resNode = SoapCodec.buildTypeElement(
    	  operation.getReturnType(),
    	  operation.getCapitalizedName() + "Res",
    	  schema,
    	  typeSet);
    	SoapCodec.addSchemaElement(schema, resNode, typeSet);
  	} // for

  	// elementFormDefault qualified puts the local parameter elements in the service namespace too,
  	// consistent with the default namespace used in responses.
  	schema.setAttribute("targetNamespace", "http://vendor.example/ws/SecPKI/");
    schema.setAttribute("elementFormDefault", "qualified");
    types.addChild(schema);

	  // the binding of the operations to SOAP over HTTP
  	XmlElement binding = new XmlElement("wsdl", "binding");
	  binding.setAttribute("name", "SecSignerSoapBinding");
	  binding.setAttribute("type", "tns:SecSignerSoapPortType");
	  XmlElement soapBinding = new XmlElement("soapenv", "binding");
	  soapBinding.setAttribute("style", "document");
	  soapBinding.setAttribute("transport", "http://schemas.xmlsoap.org/soap/http");
	  binding.addChild(soapBinding);

  	for (MethodDescriptor operation : operations) {
  	  XmlElement operationNode = new XmlElement("wsdl", "operation");
  	  operationNode.setAttribute("name", operation.getMethodName());
  	  binding.addChild(operationNode);

  	  XmlElement soapOperation = new XmlElement("soapenv", "operation");
  	  soapOperation.setAttribute("soapAction", operation.getMethodName());
  	  operationNode.addChild(soapOperation);

  	  XmlElement requestNode = new XmlElement("wsdl", "input");
  	  operationNode.addChild(requestNode);
  	  XmlElement literalNode = new XmlElement("soapenv", "body");
  	  literalNode.setAttribute("use", "literal");
  	  requestNode.addChild(literalNode);

  	  XmlElement resultNode = new XmlElement("wsdl", "output");
  	  operationNode.addChild(resultNode);
  	  XmlElement resultLiteralNode = new XmlElement("soapenv", "body");
  	  resultLiteralNode.setAttribute("use", "literal");
  	  resultNode.addChild(resultLiteralNode);
  	}

    XmlElement portType = new XmlElement("wsdl", "portType");
  	portType.setAttribute("name", "SecSignerSoapPortType");

  	// Each input message points at the element named after the method, and each output message
  	// points at <Name>Result, both of which the schema loop above declared.
  	for (MethodDescriptor operation : operations) {
    	XmlElement operationNode = new XmlElement("wsdl", "operation");
    	operationNode.setAttribute("name", operation.getMethodName());
    	portType.addChild(operationNode);

    	XmlElement inputNode = new XmlElement("wsdl", "input");
    	inputNode.setAttribute("message", "tns:" + operation.getCapitalizedName() + "Req");
    	operationNode.addChild(inputNode);

    	XmlElement outputNode = new XmlElement("wsdl", "output");
    	outputNode.setAttribute("message", "tns:" + operation.getCapitalizedName() + "Res");
    	operationNode.addChild(outputNode);

    	XmlElement requestNode = new XmlElement("wsdl", "message");
      requestNode.setAttribute("name", operation.getCapitalizedName() + "Req");
      rootNode.addChild(requestNode);
    	XmlElement partNode = new XmlElement("wsdl", "part");
    	partNode.setAttribute("element", "tns:" + operation.getMethodName());
    	partNode.setAttribute("name", "parameters");
    	requestNode.addChild(partNode);

      XmlElement resultMessage = new XmlElement("wsdl", "message");
      resultMessage.setAttribute("name", operation.getCapitalizedName() + "Res");
      rootNode.addChild(resultMessage);
      XmlElement resultPart = new XmlElement("wsdl", "part");
      resultPart.setAttribute("element", "tns:" + operation.getCapitalizedName() + "Result");
      resultPart.setAttribute("name", "parameters");
      resultMessage.addChild(resultPart);
  	}

  	// put together the main nodes
  	rootNode.addChild(portType);
  	rootNode.addChild(binding);
  	rootNode.addChild(service);

    StringBuilder sb = new StringBuilder();
	  sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
	  try {
	    sb.append(rootNode.toXmlString());
	  } catch (ParseException e) {
      throw new IOException("Could not encode WSDL: " + e, e);
	  } // catch

  	// Content-Length is taken from the UTF-8 bytes, not the string length, so non-ASCII characters
  	// in serverUrl are counted correctly.
  	byte[] content = sb.toString().getBytes(StandardCharsets.UTF_8);
  	String headerText
  	  = "HTTP/1.1 200 OK"
  	  + "\r\nServer: SecPKI/1.1"
  	  + "\r\nContent-Type: text/xml;charset=utf-8"
  	  + "\r\nContent-Length: " + content.length
  	  + "\r\nConnection: close"
  	  + "\r\n\r\n";

    byte[] headerBytes = headerText.getBytes(StandardCharsets.UTF_8);
    byte[] combined = new byte[headerBytes.length + content.length];
    System.arraycopy(headerBytes, 0, combined, 0, headerBytes.length);
    System.arraycopy(content, 0, combined, headerBytes.length, content.length);

  	out.write(combined);
	} // writeWsdl()


	/**
	 * Builds an xsd:complexType named name with one optional entry per parameter. definitions is
	 * the schema element that receives any separate type definitions.
	 */
	private final XmlElement buildComplexType (
	  MethodDescriptor operation,
    String name,
    XmlElement definitions,
    TreeSet<String> typeSet)
		throws StatusException
	{
		XmlElement returnType = new XmlElement("xsd", "complexType");
		returnType.setAttribute("name", name);
		XmlElement all = new XmlElement("xsd", "all");
		returnType.addChild(all);

		for (ParameterDescriptor param : operation.getParameters()) {
		  String paramName = param.getName();
		  if (debugEnabled) Logger.logInfo(
        "WSDL describing SecSigner method's "
      	+ operation.getMethodName() + " parameter " + paramName);

		  XmlElement typeElement
	    = SoapCodec.buildTypeElement(
        param.getType(),
        paramName,
        definitions,
        typeSet);

		  // If buildTypeElement returns a definition rather than an element, that definition is
		  // added to the schema and referenced as tns:<paramName>, the same name passed to
		  // buildTypeElement. An element result is inserted directly.
		  if (!typeElement.getName().equals("element")) {
  		  SoapCodec.addSchemaElement(definitions, typeElement, typeSet);

  		  XmlElement paramElement = new XmlElement("xsd", "element");
  		  paramElement.setAttribute("name", paramName);
  		  paramElement.setAttribute("minOccurs", "0");
  		  paramElement.setAttribute("maxOccurs", "1");
  		  paramElement.setAttribute("type", "tns:" + paramName);
  		  all.addChild(paramElement);
  		} else all.addChild(typeElement);
		} // for
		return returnType;
	} // buildComplexType()


	/**
	 * Parses the envelope, extracts the parameters of the named operation, calls the signer and
	 * writes one HTTP response. Structural errors throw before anything is written to out.
	 */
	private final void processSoapRequest (
    byte[] req,
		String httpBodyCharset,
		OutputStream out,
		File debugResponseFile,
		CryptoFacade signer)
		throws
			StatusException,
			IOException,
			UnsupportedEncodingException
	{
		XmlElement envelope, body, operation, documentRecords;
		try {
			envelope = null == httpBodyCharset ? XmlParser.parse(req) : XmlParser.parse(req, httpBodyCharset);
			// The root name is compared ignoring case.
			if (!envelope.getName().equalsIgnoreCase("Envelope"))
				throw new StatusException("No 'Envelope' element in XML Body.");
			// The result is discarded; a missing Header is not an error.
			envelope.getChild("Header"); // may not occur
			body = envelope.getChild("Body");
			if (body == null) throw new StatusException("No 'Body' element in 'Envelope'.");
		} // try
		catch (ParseException pe) {
			throw new StatusException("Could not parse the SOAP request: " + pe, pe);
		} // catch

		try {
			// A null name is passed, so the operation is taken from whichever child the lookup
			// returns rather than from a fixed name.
			operation = body.getChild((String)null);
		} // try
		catch (ParseException e) {
			throw new StatusException("Could not get XML child node of SOAP request: " + e, e);
		} // catch
		if (null == operation)
			throw new StatusException("No child node found in SOAP body");

		String operationName = operation.getName();
		Logger.logInfo("Incoming SOAP request '" + operationName + "'.");
		try {
			// This child is the request wrapper, such as signReq, under which every named
			// parameter below is looked up.
			documentRecords = operation.getChild((String)null);
		} // try
		catch (ParseException e) {
			throw new StatusException("Could not get XML child node of SOAP request " + operationName + ": " + e, e);
		} // catch
		if (null == documentRecords)
			throw new StatusException("No request object found in SOAP request " + operationName);

		byte[] responseData;

		// dispatch on sign and verify requests
		boolean isSign = operationName.equals("sign");
		boolean isVerify = operationName.equals("verify");
		if (isSign) {

      // Either records comes back non-null or extractRecords has already thrown.
      DocumentData[] records = extractRecords(documentRecords, operationName);

      // Every optional parameter follows this pattern: an absent child keeps the default (null or
      // false), while a present child that cannot be converted throws StatusException, aborting
      // the request with no SOAP fault written.
      byte[][] cipherCert = null;
      XmlElement cipherCertObj;
      try {
        cipherCertObj = documentRecords.getChild("CipherCert");
      } // try
      catch (ParseException e) {
        throw new StatusException("Could not get CipherCert XML child node of SOAP request " + operationName + ": " + e, e);
      } // catch
      if (null != cipherCertObj) {
        try {
          cipherCert = (byte[][]) SoapRequestUtils.fromSoapElement(byte[][].class, cipherCertObj);
        } // try
        catch (Exception e) {
          throw new StatusException("Could not instantiate the CipherCert parameter in " + operationName + ": " + e, e);
        } // catch
      } // if

      byte[] signatureKey = null;
      XmlElement signatureKeyObj;
      try {
        signatureKeyObj = documentRecords.getChild("SignatureKey");
      } // try
      catch (ParseException e) {
        throw new StatusException("Could not get SignatureKey XML child node of SOAP request " + operationName + ": " + e, e);
      } // catch
      if (null != signatureKeyObj) {
        try {
          signatureKey = (byte[]) SoapRequestUtils.fromSoapElement(byte[].class, signatureKeyObj);
        } // try
        catch (Exception e) {
          throw new StatusException("Could not instantiate the signatureKey parameter in " + operationName + ": " + e, e);
        } // catch
      } // if

      byte[] signatureCert = null;
      XmlElement signatureCertObj;
      try {
        signatureCertObj = documentRecords.getChild("SignatureCert");
      } // try
      catch (ParseException e) {
        throw new StatusException("Could not get SignatureCert XML child node of SOAP request " + operationName + ": " + e, e);
      } // catch
      if (null != signatureCertObj) {
        try {
          signatureCert = (byte[]) SoapRequestUtils.fromSoapElement(byte[].class, signatureCertObj);
        } // try
        catch (Exception e) {
          throw new StatusException("Could not instantiate the signatureCert parameter in " + operationName + ": " + e, e);
        } // catch
      } // if

			byte[][] attributeCert = null;
			XmlElement attributeCertObj;
			try {
				attributeCertObj = documentRecords.getChild("AttributeCert");
			} // try
			catch (ParseException e) {
				throw new StatusException("Could not get AttributeCert XML child node of SOAP request " + operationName + ": " + e, e);
			} // catch
			if (null != attributeCertObj) {
				try {
					attributeCert = (byte[][]) SoapRequestUtils.fromSoapElement(byte[][].class, attributeCertObj);
				} // try
				catch (Exception e) {
					throw new StatusException("Could not instantiate the attributeCert parameter in " + operationName + ": " + e, e);
				} // catch
			} // if

      // If conversion yields a null Boolean, the unboxing NullPointerException is caught below and
      // reported as a StatusException.
      boolean modal = false;
      XmlElement isModalExternalObj;
      try {
        isModalExternalObj = documentRecords.getChild("Modal");
      } // try
      catch (ParseException e) {
        throw new StatusException("Could not get Modal XML child node of SOAP sign request " + operationName + ": " + e, e);
      } // catch
      if (null != isModalExternalObj) {
        try {
          modal = ((Boolean) SoapRequestUtils.fromSoapElement(Boolean.class, isModalExternalObj)).booleanValue();
        } // try
        catch (Exception e) {
          throw new StatusException("Could not instantiate the modal parameter in " + operationName + ": " + e, e);
        } // catch
      }

      boolean alwaysOnTop = false;
      XmlElement alwaysOnTopObj;
      try {
    	  alwaysOnTopObj = documentRecords.getChild("AlwaysOnTop");
      } catch (ParseException e) {
        throw new StatusException("Could not get AlwaysOnTop XML child node of SOAP sign request " + operationName + ": " + e, e);
      }
      if (null != alwaysOnTopObj)
        try {
        	alwaysOnTop = ((Boolean) SoapRequestUtils.fromSoapElement(Boolean.class, alwaysOnTopObj)).booleanValue();
        }
        catch (Exception e) {
          throw new StatusException("Could not instantiate the alwaysOnTop parameter in " + operationName + ": " + e, e);
        }

			try {
			    // The same records array given to the signer is placed in the response, so
			    // whatever the signer stores in those records reaches the client.
			    signer.signEnvelopeWithOptions(records,cipherCert,signatureKey,signatureCert,attributeCert,modal,alwaysOnTop);
				SignResponse sr = new SignResponse(records);
				responseData = buildHttpResponse(signOperation, sr, 0, null);
			}
			catch (Exception e) {
				String msg = "SecSigner.sign() failed: "+ e.getMessage();
				Logger.logError(e, msg);
				int errCode = -1;
				if( e instanceof  CodedException)
					errCode = ((CodedException)e).getErrorCode();
				responseData = buildHttpResponse(signOperation, null, errCode, msg);
			}
		}
		else if (isVerify) {

		  // The verify branch reads its parameters the same way, defaulting absent ones to null or
		  // false.
		  DocumentData[] records = extractRecords(documentRecords, operationName);

        byte[][] verifyCerts = null;
        XmlElement externSignersCertsObj;
        try {
          externSignersCertsObj = documentRecords.getChild("ExternSignersCertsDer");
        } // try
        catch (ParseException e) {
          throw new StatusException("Could not get ExternSignersCertsDer XML child node of SOAP request " + operationName + ": " + e, e);
        } // catch
        if (null != externSignersCertsObj) {
          try {
            verifyCerts = (byte[][]) SoapRequestUtils.fromSoapElement(byte[][].class, externSignersCertsObj);
          } // try
          catch (Exception e) {
            throw new StatusException("Could not instantiate the externSignersCertsDer parameter in " + operationName + ": " + e, e);
          } // catch
        } // if

        boolean allowSig = false;
        XmlElement allowSigObj;
        try {
          allowSigObj = documentRecords.getChild("AllowSig");
        } // try
        catch (ParseException e) {
          throw new StatusException("Could not get AllowSig XML child node of SOAP request " + operationName + ": " + e, e);
        } // catch
        if (null != allowSigObj) {
          try {
            allowSig = ((Boolean) SoapRequestUtils.fromSoapElement(Boolean.class, allowSigObj)).booleanValue();
          } // try
          catch (Exception e) {
            throw new StatusException("Could not instantiate the allowSig parameter in " + operationName + ": " + e, e);
          } // catch
        } // if

        boolean offerFileOpenDlg = false;
        XmlElement offerFileOpenDlgObj;
        try {
          offerFileOpenDlgObj = documentRecords.getChild("OfferFileOpenDlg");
        } // try
        catch (ParseException e) {
          throw new StatusException("Could not get OfferFileOpenDlg XML child node of SOAP request " + operationName + ": " + e, e);
        } // catch
        if (null != offerFileOpenDlgObj) {
          try {
            offerFileOpenDlg = ((Boolean) SoapRequestUtils.fromSoapElement(Boolean.class, offerFileOpenDlgObj)).booleanValue();
          } // try
          catch (Exception e) {
            throw new StatusException("Could not instantiate the offerFileOpenDlg parameter in " + operationName + ": " + e, e);
          } // catch
        } // if

        boolean ocspMandatory = false;
        XmlElement ocspMandatoryObj;
        try {
          ocspMandatoryObj = documentRecords.getChild("OcspMandatory");
        } // try
        catch (ParseException e) {
          throw new StatusException("Could not get OcspMandatory XML child node of SOAP request " + operationName + ": " + e, e);
        } // catch
        if (null != ocspMandatoryObj) {
          try {
            ocspMandatory = ((Boolean) SoapRequestUtils.fromSoapElement(Boolean.class, ocspMandatoryObj)).booleanValue();
          } // try
          catch (Exception e) {
            throw new StatusException("Could not instantiate the ocspMandatory parameter in " + operationName + ": " + e, e);
          } // catch
        } // if


				try {
					// The last argument is always false in this call; only the status code of the
					// result travels back, next to the records.
					StatusResult statusResult = signer.verifySignatures(records, verifyCerts, allowSig, offerFileOpenDlg, ocspMandatory, false);
					VerifyResponse2 vr = new VerifyResponse2(statusResult.getCode(), records);
					responseData = buildHttpResponse(verifyOperation, vr, 0, null);
				}
				catch (Exception e) {
					String msg = "SecSigner.verify() failed: "+ e.getMessage();
					Logger.logError(e, msg);
					int errCode = -1;
					if( e instanceof  CodedException)
						errCode = ((CodedException)e).getErrorCode();
					responseData = buildHttpResponse(verifyOperation, null, errCode, msg);
				}
			}  // "verify" case
			else throw new StatusException("Unknown SOAP request: " + operationName);

		// A failed debug write is only logged, so the client still receives its response.
		if (null != debugResponseFile) try {
			SecureFileUtil.writeFileTo(debugResponseFile, responseData);
		} catch (Exception e) {
			Logger.logError("Could not write SOAP response to debug directory: " + e.getMessage());
		} // catch

		// The response is flushed because the caller closes the socket right after this method
		// returns.
		out.write(responseData);
		out.flush();
	} // processSoapRequest()

	/**
	 * Shared by both operations; the SignatureRecord child is required, and a conversion failure
	 * or null result throws StatusException.
	 */
	private static DocumentData[] extractRecords(XmlElement documentRecords, String operationName)
			throws StatusException {
		XmlElement documentRecordsXml;
		try {
			documentRecordsXml = documentRecords.getChild("SignatureRecord");
		} // try
		catch (ParseException e) {
			throw new StatusException("Could not get SignatureRecord XML child node of SOAP request " + operationName + ": " + e, e);
		} // catch

		DocumentData[] records;
		try {
			records = (DocumentData[]) SoapRequestUtils.fromSoapElement(DocumentData[].class, documentRecordsXml);
		} // try
		catch (Exception e) {
			throw new StatusException("Could not instantiate the SignatureRecord parameter of SOAP request " + operationName + ": " + e, e);
		} // catch
		if (null == records)
			throw new StatusException("Null instance created of the SignatureRecord parameter of SOAP request " + operationName);

		return records;
	}


} // SoapHandler
