package seltato;

/**
 * This class is used to request the deletion of an archived XAIP from the ArchiSafe Server.
 */
public class ArchiveDeletionRequest extends ArchiSafeRequest {

  /**
   * The AOID(s) of the XAIP to delete.
   */
  private String [] aoids;
  
  /**
   * The (optional) name of the requestor.
   */
  private String requestorName;
  
  /**
   * The (optional) reason for deletion.
   */
  private String requestInfo;
  
  
  
  /**
   * The constructor.
   * @param secure Flag to indicate if the secure version of the request shall be built.
   * @param xml The XML node to parse.
   * @throws RequestException In case of malformed request.
   */
  public ArchiveDeletionRequest(final boolean secure, final XmlElement xml) throws RequestException {
    super(secure, xml, true);

    // OptionalInputs may hold at most one ReasonOfDeletion. If it is present, it must hold exactly
    // one RequestorName and exactly one RequestInfo. Every violation throws RequestException(1, 5,
    // ...).
    XmlElement xmlOptInput = getOptionalInputs();
    if (null != xmlOptInput) {
      XmlElement[] xmlReasonOfDeletions = xmlOptInput.getChildElements("ReasonOfDeletion");
      int nReasonOfDeletions = xmlReasonOfDeletions == null ? 0 : xmlReasonOfDeletions.length;
      if (nReasonOfDeletions > 0) {
        if (nReasonOfDeletions > 1) {
          throw new RequestException(1, 5, 
              "ArchiveDeletionRequest contains " + nReasonOfDeletions 
              + " ReasonOfDeletion nodes. It may contain 0 or 1.");
        } else {
          XmlElement xmlReasonOfDeletion = xmlReasonOfDeletions[0];
          XmlElement[] xmlRequestorNames = xmlReasonOfDeletion.getChildElements("RequestorName");
          int nRequestorNames = null == xmlRequestorNames ? 0 : xmlRequestorNames.length;
          if (nRequestorNames != 1) {
            throw new RequestException(1, 5, 
                "ArchiveDeletionRequest contains " + nRequestorNames 
                + " RequestorName nodes. It must contain exactly one.");
          } else {
            // RequestorName is taken through the element's toString, whereas RequestInfo below
            // uses its text value.
            requestorName = xmlRequestorNames[0].toString();
          }

          XmlElement[] xmlRequestInfos = xmlReasonOfDeletion.getChildElements("RequestInfo");
          int nRequestInfos = null == xmlRequestInfos ? 0 : xmlRequestInfos.length;
          if (nRequestInfos != 1) {
            throw new RequestException(1, 5, 
                "ArchiveDeletionRequest contains " + nRequestInfos 
                + " RequestInfo nodes. It must contain exactly one.");
          } else {
            requestInfo = xmlRequestInfos[0].getTextValue();
          }
        }
      }
    }
    
    // At least one AOID is required. In secure mode exactly one is allowed; otherwise any number
    // is kept in document order.
    XmlElement[] xmlAoids = xml.getChildElements("AOID");
    int nAoids = null == xmlAoids ? 0 : xmlAoids.length;
    if (nAoids < 1) {
      throw new RequestException(1, 5, 
          "ArchiveDeletionRequest contains no AOID nodes. It must contain at least 1.");
    } else if (secure && nAoids > 1) {
      throw new RequestException(1, 5, 
          "ArchiveDeletionRequest contains " + nAoids 
          + " AOID nodes. In TR-ESOR 1.2.1 it must contain exactly 1.");
      
      
    } else {
      aoids = new String[nAoids];
      for (int i = 0; i < nAoids; i++) {
        aoids[i] = xmlAoids[i].getTextValue();
      }
    }
  }
  
  /**
   * Implements the super class.
   * @return The name of this request as defined by the ArchiSafe WSDL.
   */
  @Override
  public String getRequestName() {
    return "welroren.secappserver.archisafe.ArchiSafeServer.processArchiveDeletionRequest";
  }

  /**
   * Builds a response of the proper type, but without result information.
   * @param name The name of the operation.
   * @param minorResult The minor result code.
   * @return The response object.
   */
  @Override
  public TresorResponse buildResponse(final String name, final int minorResult) {
    // Built with major result 1 and no deletion results, so toXml writes no
    // DeletionResultSequence.
    return new ArchiveDeletionResponse(isSecure(), getRequestId(), getProfile(), 
        1, Integer.valueOf(minorResult), name, null);
  }
  
}
