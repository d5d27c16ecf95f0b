/*
 * Stores a signer type as an unversioned entity whose only column of its own is its description.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class WorkflSignerType extends Entity {

   private static final long serialVersionUID = 2021_02_02_001L;

   private static final String[] attributeNames = {
         "description"
   };

   @Override
   public String[] defAttributes() {
      return attributeNames;
   }

   @Override
   public boolean isVersioned() {
      return false;
   }

   /**
    * The description is required and may hold at most 255 characters; a text of 256 characters
    * fails with the length error.
    */
   @Override
   public void validate() throws LookupException {
      String desc = getDescription();
      if (desc == null)
         throw new LookupException(this, "Description", BoErrorType.ah);
      if (desc.length() > 255)
         throw new LookupException(this, "Description", BoErrorType.ai);
   }

}
