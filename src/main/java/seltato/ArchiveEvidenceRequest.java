package seltato;

/**
 * Asks for evidence for exactly one archived XAIP, optionally limited to certain versions.
 */
public class ArchiveEvidenceRequest extends ArchiSafeRequest {

  
  /**
   * The AOID
   */ 
  private String aoid;
  
  /**
   * The version identifiers.
   */
  private String[] versionIds;
 
  /**
   * The constructor.
   * @param secure Flag to indicate if the secure version of the request shall be built.
   * @param xml The XML node to parse.
   * @throws RequestException In case of malformed request.
   */
  public ArchiveEvidenceRequest(final boolean secure, final XmlElement xml) throws RequestException {
    super(secure, xml, false);
    
    XmlElement[] xmlAoids = xml.getChildElements("AOID");
    int nAoids = null == xmlAoids ? 0 : xmlAoids.length;
    // Exactly one AOID is required here, even outside secure mode.
    if (nAoids != 1) {
      throw new RequestException(1, 5, 
          "ArchiveEvidenceRequest contains " + nAoids 
          + " AOID nodes. It must contain exactly 1.");
    } else {
      aoid = xmlAoids[0].getTextValue();
    }

    XmlElement[] xmlVersionIds = xml.getChildElements("VersionID");
    int nVersionIds = null == xmlVersionIds ? 0 : xmlVersionIds.length;
    // versionIds stays null when no VersionID node exists. It is never an empty array.
    if (nVersionIds > 0) {
      versionIds = new String[nVersionIds];
      for (int i = 0; i < nVersionIds; i++) {
        versionIds[i] = xmlVersionIds[i].getTextValue();
      }
    }

  }

  /**
   * Implements the super class.
   * @return The name of this request as defined by the ArchiSafe WSDL.
   */
  @Override
  public String getRequestName() {
    return "welroren.secappserver.archisafe.ArchiSafeServer.processArchiveEvidenceRequest";
  }


  /**
   * Builds a response of the proper type, but without result information.
   * @param name The name of the operation.
   * @param minorResult The minor result code.
   * @return The response object.
   */
  @Override
  public TresorResponse buildResponse(final String name, final int minorResult) {
    // Built with major result 1 and no evidence results, so only common elements are written.
    return new ArchiveEvidenceResponse(isSecure(), getRequestId(), getProfile(), 
        1, Integer.valueOf(minorResult), name, null);
  }
  

}
