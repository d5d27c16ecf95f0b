package seltato;

import java.util.Date;

/**
 * Result of checking a certificate against a CRL, together with that CRL's period and number.
 * Every field is null until it is set.
 */
public class CrlInfo
{
  private Date notBefore;

  private Date notAfter;

  private Date thisUpdate;

  private Date nextUpdate;

  /**
   * A Long, so a CRL without a number stays null rather than showing as 0.
   */
  private Long crlNumber;

  /**
   * Stored and returned as given, without a copy.
   */
  private byte[] encoded;

  private Date revocationDate;

  private Long reasonCode;

  public CrlInfo()
  {
  }

  public Date getNotBefore()
  {
    return notBefore;
  }

  public void setNotBefore(Date notBefore)
  {
    this.notBefore = notBefore;
  }

  public Date getNotAfter()
  {
    return notAfter;
  }

  public void setNotAfter(Date notAfter)
  {
    this.notAfter = notAfter;
  }

  public Date getThisUpdate()
  {
    return thisUpdate;
  }

  public void setThisUpdate(Date thisUpdate)
  {
    this.thisUpdate = thisUpdate;
  }

  public Date getNextUpdate()
  {
    return nextUpdate;
  }

  public void setNextUpdate(Date nextUpdate)
  {
    this.nextUpdate = nextUpdate;
  }

  public Long getCrlNumber()
  {
    return crlNumber;
  }

  public void setCrlNumber(Long crlNumber)
  {
    this.crlNumber = crlNumber;
  }

  public byte[] getEncoded()
  {
    return encoded;
  }

  public void setEncoded(byte[] encoded)
  {
    this.encoded = encoded;
  }

  /**
   * The date the certificate was revoked at, or null when the CRL does not list it.
   */
  public Date getRevocationDate()
  {
    return revocationDate;
  }

  public void setRevocationDate(Date revocationDate)
  {
    this.revocationDate = revocationDate;
  }

  /**
   * The CRL reason code of the revocation (RFC 5280, 0 = unspecified), or null.
   */
  public Long getReasonCode()
  {
    return reasonCode;
  }

  public void setReasonCode(Long reasonCode)
  {
    this.reasonCode = reasonCode;
  }

  /**
   * A line for the verification report: the revocation with its reason, if any, and the period of
   * the CRL.
   */
  public String getInfo()
  {
    // Example: "Revoked at <date> (reason 1). CRL number 5, this update <date>, next update
    // <date>." Dates use Date.toString, which is in the default time zone.
    StringBuilder info = new StringBuilder();
    if (null != revocationDate)
    {
      info.append("Revoked at ").append(revocationDate);
      if (null != reasonCode)
      {
        info.append(" (reason ").append(reasonCode).append(')');
      }
      info.append(". ");
    }
    else
    {
      info.append("Not revoked. ");
    }
    // The CRL number part is left out when it is null.
    if (null != crlNumber)
    {
      info.append("CRL number ").append(crlNumber).append(", ");
    }
    // A null thisUpdate or nextUpdate is written as "null".
    info.append("this update ").append(thisUpdate).append(", next update ").append(nextUpdate).append('.');
    return info.toString();
  }
}
