/*
 * A SecPKIResponse carrying one CRLHistory, which setHistory stores by reference and getHistory
 * returns. It is null until set.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.CRLHistory;

public class CrlHistoryResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100008L;
   private CRLHistory history;

   public CrlHistoryResponse() {
      super();
   }
   
   public CrlHistoryResponse(int code,
                             String message) {
      super(code,
            message);
   }
   
   public CRLHistory getHistory() {
      return( history );
   }

   public void setHistory(CRLHistory history) {
      this.history = history;
   }
}
