package seltato;

import java.util.Date;

public class CrlInfo
{
  private Date notBefore;

  private Date notAfter;

  private Date thisUpdate;

  private Date nextUpdate;

  private Long crlNumber;

  private byte[] encoded;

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
}
