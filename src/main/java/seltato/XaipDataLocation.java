package seltato;

import java.util.Map;

/**
 * Represents specified XAIP data that was requested.
 */
public class XaipDataLocation
{
  /**
   * @param dataLocationType      contains the type of the data location, e.g.
   *                              TR-ESOR:Representation:Orig or TR-ESOR:Metadata:HashAlgorithm
   * @param dataLocation          the data location
   * @param dataLocationAttribute if the data location needs further attributes, they should be
   *                              inserted as name-value combinations in here
   */
  public XaipDataLocation(String dataLocationType, String dataLocation,
                          Map<String, String> dataLocationAttribute)
  {
    // Only type, identifier and attributes are set here. The value, major code, minor code and
    // message keep their defaults of null, 0, null and null, and this class has no setters.
    this.type = dataLocationType;
    this.identifier = dataLocation;
    // The map is kept by reference, so later changes by the caller show through.
    this.attributes = dataLocationAttribute;
  }

  /**
   * The data location type.
   *
   * @return the data locations type.
   */
  public String getType()
  {
    return this.type;
  }

  /**
   * The data location.
   *
   * @return the data locations location.
   */
  public String getIdentifier()
  {
    return this.identifier;
  }

  /**
   * The data specified.
   */
  public XmlElement getValue()
  {
    return this.value;
  }

  /**
   * The major return code.
   *
   * @return the major return code of the request.
   */
  public int getMajorCode()
  {
    // A value of 0 maps to ok in resultCodeUri, and ArchiveDataResponse writes a Value element
    // only in that case.
    return this.majorCode;
  }

  /**
   * The minor return code.
   *
   * @return the minor return code of the request.
   */
  public Integer getMinorCode()
  {
    // A null minor code means no dss:ResultMinor is written for this location.
    return this.minorCode;
  }

  /**
   * The return message.
   */
  public String getMessage()
  {
    return this.message;
  }

  private String type;
  private String identifier;
  private XmlElement value;
  private int majorCode;
  private Integer minorCode;
  private String message;
  private Map<String, String> attributes;
}
