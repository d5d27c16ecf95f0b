package seltato;

import java.text.ParseException;
import java.util.Date;

/**
 * Lists archived XAIPs by meta data, by an ArchiveEntry date interval, or both. At least one of
 * these must be given.
 */
public class ArchiveListRequest extends ArchiSafeRequest {

  /**
   * The meta data used as the search criteria.
   */
  private NamedValue[] metaData;
  
  /**
   * Used to indicate that only archived XAIPs later than this date are to be listed.
   * This is to be combined with <code>beforeDate</code> in order to define a date range.
   */
  private Date afterDate;

  /**
   * Used to indicate that only archived XAIPs earlier than this date are to be listed.
   * This is to be combined with <code>afterDate</code> in order to define a date range.
   */
  private Date beforeDate;
  
  
  /**
   * The constructor.
   * @param xml The XML node to parse.
   * @throws RequestException In case of malformed request.
   */
  public ArchiveListRequest(final XmlElement xml) throws RequestException {
    // Always parsed in the non-secure form.
    super(false, xml, false);
    
    XmlElement[] xmlMetaDatas = xml.getChildElements("MetaData");
    // Every MetaData node needs a category attribute and a non-blank text value, so a value of "
    // " is refused. Entries keep document order.
    if (null != xmlMetaDatas) {
      int n = xmlMetaDatas.length;
      metaData = new NamedValue[n];
      for (int i = 0; i < n; i ++) {
        XmlElement xmlMetaData = xmlMetaDatas[i];
        PrefixedName pname = xmlMetaData.getAttribute("category");
        String category = null;
        if (null == pname) {
          throw new RequestException(1, 5, 
              "ArchiveListRequest contains no category attribute in"
              + " the MetaData node " + i + ".");
        } else {
          category = pname.toString();
        }
        String value = xmlMetaData.getTextValue();
        if (null == value || value.trim().isEmpty()) {
          throw new RequestException(1, 5, 
              "ArchiveListRequest contains an empty meta data"
              + " value in the MetaData node " + i + ".");
        } else {
          metaData[i] = new NamedValue(category, value);
        }

      }
    }
    
    XmlElement[] xmlArchiveEntries = xml.getChildElements("ArchiveEntry");
    // At most one ArchiveEntry is allowed. If present, it needs "after", "before" or both, and
    // either one alone gives an open-ended range. Parse errors are rethrown with their cause.
    int nArchvieEntries = null == xmlArchiveEntries ? 0 : xmlArchiveEntries.length;
    if (nArchvieEntries > 1) {
      throw new RequestException(1, 5, 
          "ArchiveListRequest contains " + nArchvieEntries 
          + " ArchiveEntry. It may contain at most one.");
    } else if (nArchvieEntries > 0) {
      XmlElement xmlArchiveEntry = xmlArchiveEntries[0];
      PrefixedName pAfter = xmlArchiveEntry.getAttribute("after");
      if (null != pAfter) {
        String afterString = pAfter.toString();
        try {
          afterDate = DateUtils.parseXmlDateTime(afterString);
        } catch (ParseException ex) {
          throw new RequestException(1, 
              5, 
              "ArchiveListRequest ArchiveEntry.after "
              + "\"" + afterString + "\" is no valid dateTime: " + ex.getMessage(), ex);
        }
      }
      PrefixedName pBefore = xmlArchiveEntry.getAttribute("before");
      if (null != pBefore) {
        String beforeString = pBefore.toString();
        try {
          beforeDate = DateUtils.parseXmlDateTime(beforeString);
        } catch (ParseException ex) {
          throw new RequestException(1, 
              5, 
              "ArchiveListRequest ArchiveEntry.before "
              + "\"" + beforeString + "\" is no valid dateTime: " + ex.getMessage(), ex);
        }
      }
      if (null == afterDate && null == beforeDate) {
        throw new RequestException(1, 5, 
            "ArchiveListRequest contains neither a \"before\" nor an \"after\""
            + " attribute in the ArchiveEntry node.");
      }
    }
    
    // A request naming no search criterion at all is refused.
    if (null == metaData && null == afterDate && null == beforeDate) {
      throw new RequestException(1, 5, 
          "ArchiveListRequest contains neither meta data to look for nor an archive entry interval.");
    }
    
  }
  
  /**
   * Implements the super class.
   * @return The name of this request as defined by the ArchiSafe WSDL.
   */
  @Override
  public String getRequestName() {
    return "welroren.secappserver.archisafe.ArchiSafeServer.processArchiveListRequest";
  }


  /**
   * Builds a response of the proper type, but without result information.
   * @param name The name of the operation.
   * @param minorResult The minor result code.
   * @return The response object.
   */
  @Override
  public TresorResponse buildResponse(final String name, final int minorResult) {
    // The list response has no secure flag and is always built in the non-secure form.
    return new ArchiveListResponse2(getRequestId(), getProfile(), 
        1, Integer.valueOf(minorResult), name, null);
  }
  
  
}
