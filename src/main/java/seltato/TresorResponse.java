package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * Base class for SecTresor responses. Provides XML handling.
 */
public abstract class TresorResponse extends SecPKIResponse
{
  /**
   * Subclasses build their own root element and call writeCommonElements on it; namespace
   * declarations are added separately through addNamespaces.
   */
  public abstract XmlElement toXml();
  
  private String requestId;
  private String profile;
  private int majorCode;
  private Integer minorCode;
  private boolean version12;
  
  /**
   * Inititializes this response with common properties used in every TR-ESOR response.
   * @param isSecure <code>true</code> if this response is produced for a TR-ESOR 1.2 request
   * @param requestId request ID from response (can be <code>null</code>)
   * @param profile profile from response (can be <code>null</code>)
   * @param majorCode major result code
   * @param minorCode minor result code (can be <code>null</code>)
   * @param message message
   */
  protected TresorResponse(boolean isSecure, String requestId, String profile, int majorCode, Integer minorCode, String message)
  {
    // This flag alone decides whether addNamespaces declares the 1.2 or the 1.1 URIs.
    version12 = isSecure;
    this.requestId = requestId;
    this.profile = profile;
    this.majorCode = majorCode;
    this.minorCode = minorCode;
    // Any nonzero major code maps to status -1, so a warning counts as a failure here. For
    // example, majorCode 2 gives status -1 and majorCode 0 gives 0.
    setStatusCode(majorCode == 0 ? 0 : -1);
    setStatusMsg(message);
  }
  
  /**
   * Adds TR-ESOR XML name spaces to an XML element.
   * @param xml XML element affected
   */
  public void addNamespaces(XmlElement xml)
  {
    xml.declareNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
    xml.declareNamespace("tresor", version12 ? "http://www.bsi.bund.de/tr-esor/api/1.2" : "http://www.bsi.bund.de/tr-esor/api/1.1");
    xml.declareNamespace("tresorxaip", version12 ? "http://www.bsi.bund.de/tr-esor/xaip/1.2" : "http://bsi.bund.de/tr-esor/xaip/1.1");
    xml.declareNamespace("dss", "urn:oasis:names:tc:dss:1.0:core:schema");
    xml.declareNamespace("tresorplus", "http://s4plus.de/tr-esor/s4plus/1.0");
    xml.declareNamespace("xades", "http://uri.etsi.org/01903/v1.3.2#");
    xml.declareNamespace("ec", "http://www.bsi.bund.de/ecard/api/1.1");
  }

  /**
   * Writes elements that all TR-ESOR responses have in common. This method writes at least <code>RequestID</code>,
   * <code>Profile</code> and <code>dss:Result</code>. If <code>specificResponseElement</code> is not <code>null</code>,
   * it is appended right behind <code>dss:Result</code>.
   * @param parentElement element the common elements are added to
   * @param specificResponseElement element that is additionally added to the parent element, can be <code>null</code>
   * @exception IllegalStateException if the XML structure under construction is invalid
   */
  protected void writeCommonElements(XmlElement parentElement, XmlElement specificResponseElement)
  {
    // Der Aufruf kann folgende optionalen Bestandteile erhalten:
    // · Request-ID
    // · Profil
    // Die Antwort enthält eine entsprechende Request-ID, wenn mit DSS:OptionalInputs eine Request-ID gesetzt wurde.
    // Wenn ein Profil gesetzt wurde, enthält die Antwort das Profil.

    if(null != requestId)
      parentElement.setAttribute("RequestID", requestId);
      
    // Each attribute is written only when it is set; a null request ID or profile leaves that
    // attribute out entirely.
    if(null != profile)
      parentElement.setAttribute("Profile", profile);
      
    // The message is the status message set by the constructor. A null message leaves out
    // dss:ResultMessage.
    addResult(parentElement, majorCode, minorCode, getStatusMsg());
    
    // This element is appended after dss:Result, so the result always comes before the
    // response-specific content.
    if(null != specificResponseElement)
      parentElement.appendChild(specificResponseElement);
  }
  
  /**
   * Adds a TR-ESOR result to an element. This method adds the element <code>dss:Result</code>.
   * @param parentElement element the result is added to
   * @param majorCode major result code
   * @param minorCode minor result code (can be <code>null</code>)
   * @param message result message (can be <code>null</code>)
   * @exception IllegalStateException if the XML structure under construction is invalid
   */
  static protected void addResult(XmlElement parentElement, int majorCode, Integer minorCode, String message)
  {
    // Eine Response benutzt für die erwarteten Ausnahmen und Fehlerfälle immer die Elemente des
    // DSS ReturnType:
    // Bei OASIS DSS wird hierfür gefordert:
    // <xs:complexType name="ResultType">
    // <xs:annotation>
    // <xs:documentation>Holds the result of the request.</xs:documentation>
    // </xs:annotation>
    // <xs:sequence>
    // <xs:element name="ResultMajor" type="xs:anyURI"/>
    // <xs:element name="ResultMinor" type="xs:anyURI" minOccurs="0"/>
    // <xs:element name="ResultMessage" type="dss:InternationalStringType" minOccurs="0"/>
    // </xs:sequence>
    // </xs:complexType>
    // <xs:complexType name="InternationalStringType">
    // <xs:annotation>
    // <xs:documentation>Holds an internationalized string.</xs:documentation>
    // </xs:annotation>
    // <xs:simpleContent>
    // <xs:extension base="xs:string">
    // <xs:attribute ref="xml:lang" use="optional"/>
    // </xs:extension>
    // </xs:simpleContent>
    // </xs:complexType>
    XmlElement result = new XmlElement("dss", "Result");
    // Children are appended in the schema's sequence order: ResultMajor, then ResultMinor, then
    // ResultMessage. Reordering these blocks breaks schema validity.
    parentElement.appendChild(result);
    
    XmlElement dssMajor = new XmlElement("dss", "ResultMajor");
    result.appendChild(dssMajor);
    dssMajor.appendText(new XmlText(resultCodeUri(majorCode)));
    
    if(null != minorCode)
    {
      XmlElement dssMinor = new XmlElement("dss", "ResultMinor");
      result.appendChild(dssMinor);
      // The minor code goes through the same table as the major code. A value missing from the
      // table is written as "illegal code" rather than raising an error.
      dssMinor.appendText(new XmlText(resultCodeUri(minorCode)));
    }
    
    if(null != message)
    {
      XmlElement messageElem = new XmlElement("dss", "ResultMessage");
      result.appendChild(messageElem);
      // The language is fixed to EN whatever text the message holds.
      messageElem.setAttribute("xml:lang", "EN");
      messageElem.appendText(new XmlText(message));
    }
  }
  
  /**
   * One table serves both kinds of code: 0 to 2 are major codes and 3 and above are minor codes.
   * Codes 15 to 17, 19, 20 and anything above 22 fall through to "illegal code". The URIs are
   * relative and get no prefix here.
   */
  protected static String resultCodeUri(int resultCode)
  {
    switch(resultCode)
    {
      case 0:  return "/resultmajor#ok";
      case 1:  return "/resultmajor#error";
      case 2:  return "/resultmajor#warning";
      case 3:  return "/resultminor/al/common#noPermission";
      case 4:  return "/resultminor/al/common#internalError";
      case 5:  return "/resultminor/al/common#parameterError";
      case 6:  return "/resultminor/arl/lowSpaceWarning";
      case 7:  return "/resultminor/arl/noSpaceError";
      case 8:  return "/resultminor/arl/existingAOID";
      case 9:  return "/resultminor/arl/empty";
      case 10: return "/resultminor/arl/unknownOptionalInfo";
      case 11: return "/resultminor/arl/unknownAOID";
      case 12: return "/resultminor/arl/unknownLocation";
      case 13: return "/resultminor/arl/requestOnlyPartlySuccessfulWarning";
      case 14: return "/resultminor/arl/missingReasonOfDeletion";
      
      case 18: return "/resultminor/arl/XAIP_NOK";
      case 21: return "/resultminor/arl/XAIP_NOK_SIG";
      case 22: return "/resultminor/arl/XAIP_NOK_ER";
      
      default: return "illegal code";
    }
  }
  
  /**
   * Gets if this response was generated for a 1.2[.1] request.
   * @return <code>true</code> if this response was produced for a 1.2[.1] request
   */
  protected boolean isVersion12()
  {
    return version12;
  }
  
}
