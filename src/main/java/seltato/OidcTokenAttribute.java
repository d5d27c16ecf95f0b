/*
 * Holds one OpenID Connect ID token claim as a name and a single-or-multi value, both required to
 * be non-null at construction; getValues unwraps the stored value.
 */
package seltato;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class OidcTokenAttribute {
   private String name;
   private SingleOrMultiString values;

   public OidcTokenAttribute(@NotNull String name, @NotNull SingleOrMultiString singularValue) {
      Objects.requireNonNull(name, "OpenID Connect ID token attribute name is null.");
      Objects.requireNonNull(singularValue, "OpenID Connect ID token attribute values are null.");
      this.name = name;
      this.values = singularValue;
   }

   public String getName() {
      return this.name;
   }

   /**
    * Returns whatever the SingleOrMultiString holds, typed only as Object.
    */
   public Object getValues() {
      return this.values.getValue();
   }

   @Override
   public String toString() {
      return "'" + this.name + "'='" + this.values + "'";
   }
}
