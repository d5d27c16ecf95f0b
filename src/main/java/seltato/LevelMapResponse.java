/*
 * A SecPKIResponse that exposes a map from Integer keys to lists of Entity subtypes through
 * getLevels(). The class has no setter, so a new instance returns null.
 */
package seltato;

import java.util.List;
import java.util.Map;

import welroren.secpki.api.SecPKIResponse;

public class LevelMapResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100006L;
   private Map<Integer,List<? extends Entity>> levels;
   
   public LevelMapResponse() {
      super();
   }
   
   public LevelMapResponse(int code,
                           String message) {
      super(code,
            message);
   }
   
   public Map<Integer,List<? extends Entity>> getLevels() {
      return( levels );
   }
}
