/*
 * Lookup entry with a single Name column, which validate requires to be set and no longer than 255
 * characters.
 */
package welroren.mobile.portal.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class DocStorageType extends Entity {

  private static final long serialVersionUID = 20241211001L;
  private static final String[] attributeNames = {
        "Name"
  };

  @Override
  public void validate() throws LookupException {
    String name = getName();
    
    // Null is checked first. A 255-character name passes, while one of 256 characters fails with
    // VALUE_TOO_LONG.
    if (name == null)
      throw new LookupException(this, "Name", BoErrorType.MISSING_VALUE);
    if (name.length() > 255) 
      throw new LookupException(this, "Name", BoErrorType.VALUE_TOO_LONG);
    
  }

  public DocStorageType(){
    super();
  }

  @Override
  public String[] defAttributes(){ 
    return attributeNames;
  }
  
}
