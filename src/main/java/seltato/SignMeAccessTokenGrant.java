/*
 * Reads an access token grant from an XML element into four fields: the token text, the grant time
 * and validity duration as longs, and optional authentication data. The constructor looks up each
 * child by name in a fixed order. It stops with a ParseException at the first required child that
 * is missing, cannot be looked up or, for the two numbers, is not a valid long. Lookup and number
 * errors are logged before the new exception is thrown. The getters only return what the
 * constructor stored.
 */
package seltato;

import java.text.ParseException;

/**
 * SignMe's accessTokenGrant node
 *
 */
public class SignMeAccessTokenGrant {

  private String accessToken;
  /**
   * Text of the tokenGrantedAtUTCMillsec child parsed as a long, with no unit conversion.
   */
  private long tokenGrantedAt;
  /**
   * Text of the validityDurationMillsec child parsed as a long, with no unit conversion.
   */
  private long validityDuration;
  /**
   * Null when the authenticationData child is absent, since that child is optional.
   */
  private String authenticationData;

  /**
   * Constructor.
   * 
   * @param accessTokenGrant    Node representing an access token grant.
   * @throws ParseException  If the access token node or any required subordinated node is not found or cannot be parsed.
   */
  public SignMeAccessTokenGrant(XmlElement accessTokenGrant) throws ParseException {
    XmlElement accodingElement;
    try {
      // A lookup failure is logged and wrapped in a new ParseException, at offset 0, that names
      // the grant element.
      accodingElement = accessTokenGrant.getChildElement("accessToken");
    } catch (ParseException pex) {
      Logger.logException(pex);
      throw new ParseException("Could not parse the accessToken node in sign-me's accessTokenGrant '"
          + accessTokenGrant + "': " + pex, 0);
    }
    // A missing child comes back as null rather than as an exception, so absence is checked apart
    // from lookup failure.
    if (null == accodingElement) {
      throw new ParseException("accessToken node not found in the sign-me's accessTokenGrant '"
          + accessTokenGrant + "'.", 0);
    }
    this.accessToken = accodingElement.getText();
    
    XmlElement tokenGrantedAtUTCMillsecElement;
    try {
        tokenGrantedAtUTCMillsecElement = accessTokenGrant.getChildElement("tokenGrantedAtUTCMillsec");
        
    } catch (Exception e1) {
        Logger.logException(e1);
        throw new ParseException("Could not parse the tokenGrantedAtUTCMillsec node in sign-me's accessTokenGrant '" + accessTokenGrant
                + "'.", 0);
    }
    if (null == tokenGrantedAtUTCMillsecElement) {
        throw new ParseException("tokenGrantedAtUTCMillsec node not found in the sign-me's accessTokenGrant '" + accessTokenGrant
                + "'.", 0);
    }
    String value = tokenGrantedAtUTCMillsecElement.getText();
    try {
        // Long.parseLong rejects blanks, decimals and values beyond the long range; e.g. "12345"
        // parses but " 5" does not, and any failure becomes a ParseException.
        this.tokenGrantedAt = Long.parseLong(value);
    } catch (Exception e1) {
        Logger.logException(e1);
        throw new ParseException("Could not parse the tokenGrantedAtUTCMillsec node as long in sign-me's accessTokenGrant '" + accessTokenGrant
                + "'.", 0);
    }
    
    XmlElement validityDurationMillsecElement;
    try {
        validityDurationMillsecElement = accessTokenGrant.getChildElement("validityDurationMillsec");
        
    } catch (Exception e1) {
        Logger.logException(e1);
        throw new ParseException("Could not parse the validityDurationMillsec node in sign-me's accessTokenGrant '" + accessTokenGrant
                + "'.", 0);
    }
    if (null == validityDurationMillsecElement) {
        throw new ParseException("validityDurationMillsec node not found in the sign-me's accessTokenGrant '" + accessTokenGrant
                + "'.", 0);
    }
    value = validityDurationMillsecElement.getText();
    try {
        // Same rule as the grant time; e.g. "600" gives 600, while "600.0" throws and is rethrown
        // as a ParseException.
        this.validityDuration = Long.parseLong(value);
    } catch (Exception e1) {
        Logger.logException(e1);
        throw new ParseException("Could not parse the validityDurationMillsec node as long in sign-me's accessTokenGrant '" + accessTokenGrant
                + "'.", 0);
    }
    
    XmlElement authenticationDataElement;
    try {
        authenticationDataElement = accessTokenGrant.getChildElement("authenticationData");
    } catch (ParseException e1) {
        Logger.logException(e1);
        throw new ParseException("Could not parse the authenticationData node in sign-me's accessTokenGrant '" + accessTokenGrant
                + "': " + e1, 0);
    }
    // Unlike the other three children, a missing authenticationData is not an error; only a failed
    // lookup is.
    if (null != authenticationDataElement) {
      this.authenticationData = authenticationDataElement.getText();
    }
  }

  public String getAccessToken() {
    return accessToken;
  }

  public long getTokenGrantedAt() {
    return tokenGrantedAt;
  }

  public long getValidityDuration() {
    return validityDuration;
  }

  public String getAuthenticationData() {
    return authenticationData;
  }

}
