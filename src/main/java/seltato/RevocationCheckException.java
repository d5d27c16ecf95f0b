package seltato;

import java.util.ArrayList;
import java.util.List;

/**
 * The revocation of a certificate cannot be checked because a CRL it needs is missing or out of
 * date. It carries the CRL distribution points of the certificate, so the caller can download the
 * CRL and check again.
 */
public class RevocationCheckException extends StatusException
{
  private static final long serialVersionUID = 1L;

  private final List<String> urls;

  /**
   * @param status the status code of the failed check
   * @param msg    the reason
   * @param urls   the URLs the missing CRL can be downloaded from; may be null
   */
  public RevocationCheckException(int status, String msg, List<String> urls)
  {
    super(status, msg);
    // Copies the list so later changes by the caller do not show in the exception; a null argument
    // stays null, so getUrls can tell that no URL is known.
    this.urls = (null == urls) ? null : new ArrayList<String>(urls);
  }

  /**
   * The URLs the missing CRL can be downloaded from, or null when none is known.
   */
  public List<String> getUrls()
  {
    return urls;
  }
}
