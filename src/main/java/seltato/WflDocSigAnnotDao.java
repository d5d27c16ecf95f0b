package seltato;

import welroren.workflow.bo.WflDocSigAnnot;

/**
 * Data access for WflDocSigAnnot rows: the signature annotations a template step places on its
 * documents.
 */
public class WflDocSigAnnotDao extends BusinessLogic<WflDocSigAnnot> {

  public WflDocSigAnnotDao(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  /**
   * Each call returns a new WflDocSigAnnot, so no two callers share one instance.
   */
  @Override
  protected WflDocSigAnnot newBo() {
    return new WflDocSigAnnot();
  }
}
