package seltato;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * The credential a document of a signing process is signed with: the name of the signer and the
 * values it supplies for the document's form fields (several values of one field in the order of
 * their fields).
 */
public class CredentialInfo {

   private final String signerName;
   private final Map<String, Queue<String>> fieldValues;

   public CredentialInfo(String signerName, Map<String, Queue<String>> fieldValues) {
      this.signerName = signerName;
      // The map is copied, but its queues are shared with the caller, so polling a value here also
      // removes it there. A null map gives an empty map that cannot be changed.
      this.fieldValues = fieldValues != null ? new HashMap<>(fieldValues) : Collections.emptyMap();
   }

   public String getSignerName() {
      return signerName;
   }

   public Map<String, Queue<String>> getFieldValues() {
      // The stored map itself, not a copy; it can be changed unless it was built from null.
      return fieldValues;
   }
}
