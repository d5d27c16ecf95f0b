/*
 * A SecPKIResponse that maps CertId2 keys to NamedText values. The map is stored as a Hashtable
 * but returned as the Map interface, and it can only be filled through setMapping.
 */
package seltato;

import java.util.Hashtable;
import java.util.Map;

import welroren.secpki.api.SecPKIResponse;

public class MappingResponse extends SecPKIResponse {
   private static final long serialVersionUID = 20171227001L;
   
   private Hashtable<CertId2,NamedText> mapping;
   
   public MappingResponse() { }
   
   public void setMapping(Hashtable<CertId2,NamedText> map) {
      mapping = map;
   }
   
   public Map<CertId2,NamedText> getMapping() {
      return( mapping );
   }
   
}
