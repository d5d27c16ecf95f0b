package seltato;

/**
 * This is the response being sent back to the client to ack an ArchiveDeletionRequest.
 */
public class ArchiveDeletionResponse extends TresorResponse {

  
  /**
   * Defines some result information about individual XAIPs 
   * requested for deletion by an ArchiveDeletionRequest.
   */
  private DeletionResult[] deletionResults;
  
  
  
  /**
   * The constructor.
   * @param secure Flag to indicate if the secure (Version 1.2.1) format is used.
   * @param reqId The WS-Adressing requestID of the generating request.
   * @param profile The TR-ESOR profile.
   * @param majorResult The major result code.
   * @param minorResult The minor result code, which may be null.
   * @param message The response message. May be set to null.
   * @param deletionResults The result information about the individual deletion requests.
   */
  public ArchiveDeletionResponse(final boolean secure, final String reqId, final String profile, 
      final int majorResult, final Integer minorResult, final String message, 
      final DeletionResult[] deletionResults) {
    // deletionResults may be null and is stored as given.
    super(secure, reqId, profile, majorResult, minorResult, message);
    this.deletionResults = deletionResults;
  }
  
  /**
   * Builds an "ArchiveDeletionResponse" node corresponding to the ArchiSafe WSDL.
   * @return The "ArchiveDeletionResponse" XML node.
   */
  @Override
  public XmlElement toXml() {
    // seltato.ArchiveDeletionResponse
    XmlElement xml = new XmlElement("tresor", "ArchiveDeletionResponse");
    // Common elements are written first so they come before the result sequence.
    super.writeCommonElements(xml, null);

    // The result sequence is written only outside version 1.2 and only when results exist. Each
    // DeletionResult holds its result followed by its AOID.
    if (!isVersion12() && null != deletionResults) {
      XmlElement xmlDeletionResultSequence = new XmlElement("tresor", "DeletionResultSequence");
      xml.addChild(xmlDeletionResultSequence);
      for (DeletionResult dr : deletionResults) {
        XmlElement xmlDeletionResult = new XmlElement("tresor", "DeletionResult");
        xmlDeletionResultSequence.addChild(xmlDeletionResult);
        addResult(xmlDeletionResult, dr.getResultCode(), dr.getMinorResultCode(), dr.getMessage());
        XmlElement xmlAoid = new XmlElement("tresor", "AOID");
        xmlDeletionResult.addChild(xmlAoid);
        xmlAoid.addChild(new XmlText(dr.getAoid()));
      }
    }
    
    return xml;
  }
}
