package seltato;

/**
 * Encapsulates an ArchiveDataResponse as described in TR-ESOR.
 */
public class ArchiveDataResponse extends TresorResponse
{

  /**
   * Initializes this object with common properties used in every TR-ESOR response.
   *
   * @param isSecure    <code>true</code> if this response is produced for a TR-ESOR 1.2 request
   * @param requestId   request ID from response (can be <code>null</code>)
   * @param profile     profile from response (can be <code>null</code>)
   * @param majorCode   major result code
   * @param minorCode   minor result code (can be <code>null</code>)
   * @param errorMessage string containing an error message
   * @param installParams single responses (can be <code>null</code>)
   */
  public ArchiveDataResponse(boolean isSecure, String requestId, String profile,
                                int majorCode, Integer minorCode, String errorMessage, ResponseItem[] installParams)
  {
    // The items array is kept by reference; null means no per-item output.
    super(isSecure, requestId, profile, majorCode, minorCode, errorMessage);
    this.items = installParams;
  }

  @Override
  public XmlElement toXml()
  {
    XmlElement response = new XmlElement("tresor", "ArchiveDataResponse");
    // No specific element is passed here; item content is appended after dss:Result below.
    super.writeCommonElements(response, null);

    if (null != this.items) {
      // A TR-ESOR 1.2.1 response holds at most one item.
      if (this.isVersion12()) {
        // More than one item is rejected only when serialising, not in the constructor.
        if (this.items.length > 1)
          throw new IllegalStateException("TR-ESOR 1.2.1 ArchiveDataResponse has " + this.items.length + " single responses.");
        // In 1.2.1 the XAIPData elements go directly under the root, with no per-item Result or
        // AOID. Zero items write nothing.
        if (this.items.length == 1)
          appendXaipData(this.items[0], response);
      } else {
        // In the older format, each item gets its own ResponseDataElement holding a Result, an
        // AOID and an XAIPDataSequence.
        XmlElement responseList = new XmlElement("tresor", "ResponseDataElementSequence");
        response.appendChild(responseList);
        for (ResponseItem item : this.items) {
          XmlElement responseElement = new XmlElement("tresor", "ResponseDataElement");
          responseList.appendChild(responseElement);
          addResult(responseElement, item.getMajorCode(), item.getMinorCode(), item.getMessage());
          // Write the aoid and append all data to the result.
          XmlElement aoid = new XmlElement("tresor", "AOID");
          responseElement.appendChild(aoid);
          aoid.appendText(new XmlText(item.getAoid()));
          XmlElement xaipDataSequence = new XmlElement("tresor", "XAIPDataSequence");
          responseElement.appendChild(xaipDataSequence);
          appendXaipData(item, xaipDataSequence);
        }
      }
    }

    return response;
  }

  /**
   * Append all XAIPData elements to the parent.
   */
  private static void appendXaipData(ResponseItem item, XmlElement parent) {
    // Each location gets its own Result and DataLocation. A Value is added only when that
    // location's major code is 0.
    XaipDataLocation[] dataLocations = item.getDataLocations();
    if (null != dataLocations) {
      for (XaipDataLocation dataLocation : dataLocations) {
        XmlElement xaipData = new XmlElement("tresor", "XAIPData");
        parent.appendChild(xaipData);
        addResult(xaipData, dataLocation.getMajorCode(), dataLocation.getMinorCode(), dataLocation.getMessage());
        XmlElement dataLocationElement = new XmlElement("tresor", "DataLocation");
        xaipData.appendChild(dataLocationElement);
        dataLocationElement.appendText(new XmlText(dataLocation.getIdentifier()));
        dataLocationElement.setAttribute("Type", dataLocation.getType());
        if(dataLocation.getMajorCode() == 0) {
          XmlElement value = new XmlElement("tresor", "Value");
          xaipData.appendChild(value);
          // The clone is inserted so the location's own element keeps its parent. setParent points
          // the copy at the new Value element.
          XmlElement copy = dataLocation.getValue().clone();
          copy.setParent((XmlNode) value);
          value.appendChild(copy);
        }
      }
    }
  }

  private ResponseItem[] items;
}
