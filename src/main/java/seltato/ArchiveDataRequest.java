package seltato;

import java.util.NavigableMap;

/**
 * This class accepts two layouts. The 1.2.1 layout has one AOID with DataLocation elements
 * directly under the request. The older layout has one RequestDataSequence holding one or more
 * RequestData items.
 */
public class ArchiveDataRequest extends ArchiSafeRequest
{
  /**
   * Initializes this ArchiveDataRequest from a request element.
   *
   * @param isSecure                    <code>true</code> if this is a TR-ESOR 1.2.1 request.
   * @param requestElem                 request element used to initialize this object
   * @throws RequestException if the request is invalid
   */
  public ArchiveDataRequest(boolean isSecure, XmlElement requestElem) throws RequestException
  {
    super(isSecure, requestElem, false);

    if (isSecure)
    {
      XmlElement[] aoids = requestElem.getChildElements("AOID");
      // A null child array is treated as zero elements.
      final int aoidsLen = null == aoids ? 0 : aoids.length;
      // Zero AOIDs are rejected; when several are present, only the first is read.
      if (aoidsLen < 1)
        throw new RequestException(1, 5,
                               "ArchiveDataRequest V1.2.1 contains " + aoidsLen + " AOID nodes. It must contain exactly 1.");
      String aoid = aoids[0].getText();

      // Get all data location sequences.
      final XaipDataLocation[] dataLocations = parseLocations(requestElem, "V1.2.1");
      // A 1.2.1 request always yields exactly one item.
      this.items = new ArchiveEntryInfo[]{ new ArchiveEntryInfo(aoid, dataLocations) };
    } else
    {
      XmlElement[] requestDataSequences = requestElem.getChildElements("RequestDataSequence");
      final int requestDataSequenceLen = null == requestDataSequences ? 0 : requestDataSequences.length;
      // Exactly one RequestDataSequence is required; zero or two both fail.
      if (requestDataSequenceLen != 1)
        throw new RequestException(1, 5,
                               "ArchiveDataRequest contains " + requestDataSequenceLen + " RequestDataSequence nodes. It must contain exactly 1.");
      XmlElement[] requestData = requestDataSequences[0].getChildElements("RequestData");
      final int requestDataLen = null == requestData ? 0 : requestData.length;
      if (requestDataLen < 1)
        throw new RequestException(1, 5,
                               "ArchiveDataRequest RequestDataSequence contains no RequestData nodes. It must contain at least 1.");

      // Get all (aoid, dataLocation) info.
      this.items = new ArchiveEntryInfo[requestDataLen];
      // One item is created per RequestData, in document order. The first invalid entry aborts the
      // whole request, and its index appears in the message.
      for (int req = 0; req < requestDataLen; req++)
      {
        XmlElement subRequest = requestData[req];
        XmlElement[] aoids = subRequest.getChildElements("AOID");
        final int aoidsLen = null == aoids ? 0 : aoids.length;
        if (aoidsLen < 1)
          throw new RequestException(1, 5,
                                 "ArchiveDataRequest RequestData " + req + " contains " + aoidsLen + " AOID nodes. It must contain exactly 1.");
        String aoid = aoids[0].getText();
        XmlElement[] dataLocationSequences = subRequest.getChildElements("DataLocationSequence");
        final int dataLocationSequenceLen = null == dataLocationSequences ? 0 : dataLocationSequences.length;
        // Exactly one DataLocationSequence is required per RequestData.
        if (dataLocationSequenceLen != 1)
          throw new RequestException(1, 5,
                                 "ArchiveDataRequest RequestData " + req + " contains " + dataLocationSequenceLen + " DataLocationSequence nodes. It must contain exactly 1.");

        // Get all data location sequences.
        final XaipDataLocation[] dataLocations = parseLocations(dataLocationSequences[0], "RequestData " + req);

        this.items[req] = new ArchiveEntryInfo(aoid, dataLocations);
      }
    }
  }

  /**
   * Returns the name of the method that handles this request type.
   *
   * @return name of the handling method
   */
  @Override
  public String getRequestName()
  {
    return "welroren.secappserver.archisafe.ArchiSafeServer.processArchiveDataRequest";
  }

  /**
   * Get all data locations.
   *
   * @return the array of the data locations that has been parsed.
   * @throws RequestException when the request can not be parsed.
   */
  private static XaipDataLocation[] parseLocations(XmlElement dataLocationElement, String requestType) throws RequestException
  {
    // At least one DataLocation is required. The requestType argument only labels error messages.
    XmlElement[] dataLocationSequences = dataLocationElement.getChildElements("DataLocation");
    final int dataLocationLen = null == dataLocationSequences ? 0 : dataLocationSequences.length;
    if (dataLocationLen < 1)
      throw new RequestException(1, 5,
          "ArchiveDataRequest " + requestType + " DataLocationSequence contains no DataLocation nodes. It must contain at least 1.");

    // Get all data location sequences.
    final XaipDataLocation[] dataLocations = new XaipDataLocation[dataLocationLen];
    for (int data = 0; data < dataLocationLen; data++) {
      XmlElement dataLocation = dataLocationSequences[data];
      // The Type attribute is mandatory and is taken as the PrefixedName's string form.
      PrefixedName dataLocationType = dataLocation.getAttribute("Type");
      if(null == dataLocationType)
        throw new RequestException(1, 5,
                               "Type attribute missing in DataLocation of " + requestType + " of ArchiveDataRequest.");
      String type = dataLocationType.toString();
      String location = dataLocation.getText();
      // All attributes are passed on, including Type itself.
      NavigableMap<String, String> typeAttributes = dataLocation.getAttributes();
      dataLocations[data] = new XaipDataLocation(type, location, typeAttributes);
    }
    return dataLocations;
  }

  /**
   * Forms an appropriate response for this request.
   *
   * @param minorRc      Minor result code of the response.
   * @param errorMessage the reason for the error.
   * @return The response.
   */
  @Override
  public TresorResponse buildResponse(String errorMessage, int minorRc)
  {
    // The major code is fixed at 1 for error, and no items are passed, so the XML holds only the
    // common elements.
    return new ArchiveDataResponse(this.isSecure(), this.getRequestId(), this.getProfile(), 1, minorRc, errorMessage, null);
  }

  private ArchiveEntryInfo[] items;
}
