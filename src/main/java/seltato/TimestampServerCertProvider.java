/*
 * Supplies a single certificate source to SoftKeyToken: index 0 yields the timestamp server
 * certificate's property name and its configured file name, and any other index yields null.
 */
package seltato;

import welroren.common.GeneralOptions;

public class TimestampServerCertProvider implements SoftKeyToken.CertificateSource
{

  private GeneralOptions options;
  
  public TimestampServerCertProvider(GeneralOptions options)
  {
    this.options = options;
  }

  @Override
  public String getPropertyName(int i)
  {
    return i == 0 ? GeneralOptions.getOversigTimestampServerCertFilePropName() : null;
  }

  @Override
  public String getCertificateFileName(int i)
  {
    return i == 0 ? options.getOversigTimeStampServerCertFilename() : null;
  }
  
}
