/*
 * A serializable holder of two strings, first and second. It can be built empty or already filled,
 * and each value can be read or replaced on its own.
 */
package seltato;

import java.io.Serializable;

public class NamedPair implements Serializable {
   private static final long serialVersionUID = 100002L;

   private String first;
   private String second;
   
   public NamedPair() { }
   
   public NamedPair(String first, String second) {
      this.first = first;
      this.second = second;
   }

   public String getFirst() {
      return first;
   }

   public void setFirst(String first) {
      this.first = first;
   }

   public String getSecond() {
      return second;
   }

   public void setSecond(String second) {
      this.second = second;
   }
}
