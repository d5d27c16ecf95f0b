package seltato;

import welroren.ca.certmanage.bo.QualCertType;

/**
 * QualCertTypeRequest
 *
 */
public class QualCertTypeRequest extends BusinessLogic<QualCertType> {

  /**
   * Constructor for QualCertTypeRequest.
   * @param context the context
   * @param server the server
   */
  public QualCertTypeRequest(
      final AppContext context,
      final SecAppServerThread server) {
    // All request handling is in BusinessLogic. This class only fixes the business object type.
    super(context, server);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected QualCertType newBo() {
    // Each call returns a new, empty QualCertType.
    return new QualCertType();
  }

}
