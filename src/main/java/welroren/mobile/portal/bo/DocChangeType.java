/*
 * Lookup entry naming one kind of document change; its only column is Name.
 */
package welroren.mobile.portal.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class DocChangeType extends Entity {

  private static final long serialVersionUID = 100005L;
  private static final String[] attributeNames = {
      "Name"
  };

  @Override
  public void validate() throws LookupException {
    String name = getName();
    
    // Null is tested before length, so length() is never called on null. A 255-character name
    // passes, while one of 256 characters fails with VALUE_TOO_LONG.
    if (name == null)
      throw new LookupException(this, "Name", BoErrorType.MISSING_VALUE);
    if (name.length() > 255) 
      throw new LookupException(this, "Name", BoErrorType.VALUE_TOO_LONG);
    
  }

  public DocChangeType(){
    super();
  }

  @Override
  public String[] defAttributes(){ 
    return attributeNames;
  }
  
}
