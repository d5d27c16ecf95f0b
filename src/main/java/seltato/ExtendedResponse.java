package seltato;

/**
 * Adds nothing to DocumentSigsResponse; constructors only pass their arguments on.
 */
public class ExtendedResponse extends DocumentSigsResponse {
   private static final long serialVersionUID = 100005L;

   public ExtendedResponse() {
      super();
   }
   
   public ExtendedResponse(int code,
                           String message) {
      super(code,
            message);
   }

   /** Same as {@link #getDocumentSigs()}: the signed documents with their signatures. */
   public welroren.secpki.bo.DocumentSig[] getSignatures() {
      return getDocumentSigs();
   }

   /** Same as {@link #getDocumentSigs()}. */
   public welroren.secpki.bo.DocumentSig[] getResults() {
      return getDocumentSigs();
   }

   /** Same as {@link #getDocumentSigs()}. */
   public welroren.secpki.bo.DocumentSig[] getResult() {
      return getDocumentSigs();
   }
}
