package seltato;

import java.io.Serializable;
import java.util.List;

import welroren.secpki.bo.TrustedCACerts;

/**
 * The trusted CA certificates to insert, each naming its trusted CA.
 */
public class TrustedCACertsRequest implements Serializable {
   private static final long serialVersionUID = 100009L;

   /**
    * May be null; insertCaCerts then imports nothing and answers status 0.
    */
   private List<TrustedCACerts> certificates;

   public List<TrustedCACerts> getCertificates() {
      return( certificates );
   }

   public void setCertificates(List<TrustedCACerts> certificates) {
      this.certificates = certificates;
   }
}
