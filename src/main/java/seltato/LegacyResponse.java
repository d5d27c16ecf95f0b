package seltato;

/**
 * Adds no state; only a no-argument constructor is offered here.
 */
public class LegacyResponse extends BasePkiResponse {
   private static final long serialVersionUID = 100001L;

   public LegacyResponse() {
      super();
   }
}
