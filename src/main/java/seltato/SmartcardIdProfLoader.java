package seltato;

import welroren.ca.certmanage.bo.SmartcardIdProf;

/**
 * Business logic for SmartcardIdProf; it only supplies new empty instances through newBo.
 */
public class SmartcardIdProfLoader extends BusinessLogic<SmartcardIdProf>{
  
  /**
   *  Konstruktor
   *  
   * @param context
   * @param threadContext
   */
  public SmartcardIdProfLoader(AppContext context, SecAppServerThread threadContext) {
    super(context, threadContext);
  }

  
  
  /**
   *  Baut eine neue Instanz von {@link SmartcardIdProf}
   */
  @Override
  protected SmartcardIdProf newBo(){
    return new SmartcardIdProf();
  }
  
  
}
