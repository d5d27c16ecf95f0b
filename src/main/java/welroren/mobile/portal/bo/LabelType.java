/*
 * Lookup entry for labels with a single required Name column of at most 255 characters. Unlike the
 * change-type lookups, its id is not generated.
 */
package welroren.mobile.portal.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class LabelType extends Entity {

  private static final long serialVersionUID = 100001L;
  private static final String[] attributeNames = {
      "Name"
  };

  @Override
  public void validate() throws LookupException {
    String name = getName();
    
    if (name == null)
      throw new LookupException(this, "Name", BoErrorType.MISSING_VALUE);
    if (name.length() > 255) 
      throw new LookupException(this, "Name", BoErrorType.VALUE_TOO_LONG);
    
  }

  /**
   * Label ids are held as numbers in the labelTypeId fields of documents, messages and flags, and
   * here they are not generated.
   */
  @Override
  public boolean isIdGenerated() {
    return false;
  }

  public LabelType(){
    super();
  }

  @Override
  public String[] defAttributes(){ 
    return attributeNames;
  }
}
