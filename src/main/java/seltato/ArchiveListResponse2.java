package seltato;

/**
 * This is the response being sent back to the client to ack an ArchiveListRequest.
 */
public class ArchiveListResponse2 extends TresorResponse {

  /**
   * A list of archived XAIPs found.
   */
  private ArchiveListEntry[] entries;

  
  /**
   * The constructor.
   * @param reqId The WS-Adressing requestID of the generating request.
   * @param profile The TR-ESOR profile.
   * @param majorResult The major result code.
   * @param minorResult The minor result code, which may be null.
   * @param message The response message. May be set to null.
   * @param entries The archived XAIPs found.
   */
  public ArchiveListResponse2(final String reqId, final String profile, 
      final int majorResult, final Integer minorResult, final String message, 
      final ArchiveListEntry[] entries) {
    // Always uses the non-secure format.
    super(false, reqId, profile, majorResult, minorResult, message);
    this.entries = entries;
  }
  
  /**
   * Builds an "ArchiveListResponse" node corresponding to the ArchiSafe WSDL.
   * @return The "ArchiveListResponse" XML node.
   */
  @Override
  public XmlElement toXml() {
    // tresorplus.ArchiveListResponse
    XmlElement xml = new XmlElement("tresorplus", "ArchiveListResponse");
    // Common elements are written before the entries.
    super.writeCommonElements(xml, null);

    // The output is flat, with each AOID followed by its VersionID siblings and no wrapping
    // element. A reader must rely on element order to tie versions to the preceding AOID.
    if (null != entries) {
      for (ArchiveListEntry e : entries) {
        XmlElement xmlAoid = new XmlElement("tresorplus", "AOID");
        xml.addChild(xmlAoid);
        xmlAoid.addChild(new XmlText(e.getAoid()));
        String[] versionIds = e.getVersionIds();
        if (null != versionIds) {
          for (String vid : versionIds) {
            XmlElement xmlVersionId =
                new XmlElement("tresorplus", "VersionID");
            xml.addChild(xmlVersionId);
            xmlVersionId.addChild(new XmlText(vid));
          }
        }
      }
    }
    
    return xml;
  }
  
}
