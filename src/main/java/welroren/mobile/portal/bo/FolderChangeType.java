/*
 * Lookup entry with a single Name column naming a kind of folder change; validate requires the
 * name to be set and no longer than 255 characters.
 */
package welroren.mobile.portal.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class FolderChangeType extends Entity {

  private static final long serialVersionUID = 100006L;
  private static final String[] attributeNames = {
      "Name"
  };


  @Override
  public void validate() throws LookupException {
    String name = getName();
    
    // The null check must stay before length(), which would throw on a null name.
    if (name == null)
      throw new LookupException(this, "Name", BoErrorType.MISSING_VALUE);
    if (name.length() > 255) 
      throw new LookupException(this, "Name", BoErrorType.VALUE_TOO_LONG);
    
  }

  public FolderChangeType(){
    super();
  }

  @Override
  public String[] defAttributes(){ 
    return attributeNames;
  }

}
