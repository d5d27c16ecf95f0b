package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The content of a signed certificate batch ({@link CertImportPanel}), in the text form of a
 * properties file: the trust centres ("trustcenter.&lt;id&gt;=&lt;name&gt;"), the CA certificates
 * ("cert.&lt;n&gt;.trustcenter=&lt;name&gt;" and "cert.&lt;n&gt;.data=&lt;Base64 DER&gt;") and the
 * ranges of the certificate ids the batch is responsible for ("idrange.&lt;n&gt;=&lt;min&gt;-&lt;max&gt;").
 */
public class CertBatch {

  private final Properties content = new Properties();

  /**
   * @throws IOException if the content is no properties text
   */
  public CertBatch(byte[] data) throws IOException {
    content.load(new ByteArrayInputStream(data));
  }

  /**
   * @return the content; its "trustcenter." entries are the trust centres
   */
  public Properties getTrustCenterCerts() {
    // This is the same Properties object that getNewCertsData returns, and a change made through
    // it changes the batch.
    return content;
  }

  /**
   * @return the content; its "cert." entries are the CA certificates
   */
  public Properties getNewCertsData() {
    return content;
  }

  /**
   * @return the id ranges, each the lowest and the highest id
   */
  public Integer[][] getIdRanges() {
    List<Integer[]> ranges = new ArrayList<>();
    // The loop stops at the first missing index, so "idrange.2" is never read without "idrange.1",
    // and a batch with no "idrange.0" gives an empty array.
    for (int i = 0; null != content.getProperty("idrange." + i); i++) {
      String[] bounds = content.getProperty("idrange." + i).split("-");
      // For "idrange.0=100-199" this adds {100, 199}. A value without "-" throws
      // ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException.
      ranges.add(new Integer[] { Integer.valueOf(bounds[0].trim()), Integer.valueOf(bounds[1].trim()) });
    }
    return ranges.toArray(new Integer[0][]);
  }
}
