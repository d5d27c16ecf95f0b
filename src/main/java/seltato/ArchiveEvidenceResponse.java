package seltato;

/**
 * This is the response being sent back to the client to ack an ArchiveEvidenceRequest.
 */
public class ArchiveEvidenceResponse extends TresorResponse {

  /**
   * The evidence results.
   */
  private EvidenceResult[] evidenceResults;
  
  
  /**
   * The constructor.
   * @param secure Flag to indicate if the secure (Version 1.2.1) format is used.
   * @param reqId The WS-Adressing requestID of the generating request.
   * @param profile The TR-ESOR profile.
   * @param majorResult The major result code.
   * @param minorResult The minor result code.
   * @param message The response message.
   * @param evidenceResults The evidence results.
   */
  public ArchiveEvidenceResponse(final boolean secure, final String reqId, final String profile, 
      final int majorResult, final Integer minorResult, final String message, 
      final EvidenceResult[] evidenceResults) {
    super(secure, reqId, profile, majorResult, minorResult, message);
    this.evidenceResults = evidenceResults;
  }

  
  
  /**
   * Builds an "ArchiveEvidenceResponse" node corresponding to the ArchiSafe WSDL.
   * @return The "ArchiveEvidenceResponse" XML node.
   */
  @Override
  public XmlElement toXml() {
    XmlElement xml = new XmlElement("tresor", "ArchiveEvidenceResponse");
    super.writeCommonElements(xml, null);

    // With null results the response holds only the common elements.
    if (null != evidenceResults) {
      XmlElement xmlEvidenceResultSequence = null;
      // The sequence wrapper exists only outside version 1.2. In 1.2 each record is a tresorxaip
      // evidenceRecord placed directly under the response, with AOID and optional VersionID.
      if (!isVersion12()) {
        xmlEvidenceResultSequence =
            new XmlElement("tresor",
                "EvidenceResultSequence");
        xml.addChild(xmlEvidenceResultSequence);
      }
      for (EvidenceResult er : evidenceResults) {
        XmlElement xmlEvidenceResult = null;
        XmlElement xmlEvidenceRecord = null;
        if (isVersion12()) {
          xmlEvidenceRecord =
              new XmlElement("tresorxaip", "evidenceRecord");
          xml.addChild(xmlEvidenceRecord);
          xmlEvidenceRecord.addTextElement("AOID", er.getAoid());
          String s = er.getVersionId();
          if (null != s) {
            xmlEvidenceRecord.addTextElement("VersionID", s);
          }
        } else {
          xmlEvidenceResult =
              new XmlElement("tresor", "EvidenceResult");
          xmlEvidenceResultSequence.addChild(xmlEvidenceResult);
          addResult(xmlEvidenceResult, er.getResultCode(), er
              .getMinorResultCode(), er.getMessage());
          XmlElement xmlAoid =
              new XmlElement("tresor", "AOID");
          xmlEvidenceResult.addChild(xmlAoid);
          xmlAoid.addChild(new XmlText(er.getAoid()));
          
          String s = er.getVersionId();
          if (null != s) {
            XmlElement xmlVersionId =
                new XmlElement("tresor", "VersionID");
            xmlEvidenceResult.addChild(xmlVersionId);
            xmlVersionId.addChild(new XmlText(s));
          }
        }
        
        String asn1EvidenceRecord = er.getAsn1EvidenceRecord();
        if (null != asn1EvidenceRecord) {
          // Outside 1.2, evidenceRecord is created only when an ASN.1 record exists. In 1.2 it was
          // already created above, so xmlEvidenceRecord is non-null on both paths.
          if (!isVersion12()) {
            xmlEvidenceRecord = new XmlElement("tresor", "evidenceRecord");
            xmlEvidenceResult.addChild(xmlEvidenceRecord);
          }
          XmlElement xmlAsn1EvidenceRecord = 
              new XmlElement("ec", "asn1EvidenceRecord");
          xmlEvidenceRecord.addChild(xmlAsn1EvidenceRecord);
          xmlAsn1EvidenceRecord.addChild(new XmlText(asn1EvidenceRecord));
        }
      }
    }
    
    return xml;
  }

}
