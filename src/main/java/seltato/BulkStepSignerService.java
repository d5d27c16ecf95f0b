package seltato;

import welroren.workflow.bo.BlkSgnPStepSigner;

/**
 * Business logic for {@link BlkSgnPStepSigner} objects.
 */
public class BulkStepSignerService extends BusinessLogic<BlkSgnPStepSigner> {
  /**
   * @param context Rule context.
   * @param session current session thread.
   */
  public BulkStepSignerService(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  /**
   * @return a new bulk sign step signer instance.
   */
  @Override
  protected BlkSgnPStepSigner newBo() {
    // Each call returns a new instance, so no state is shared between callers.
    return new BlkSgnPStepSigner();
  }

  /** Stores a new entry. */
  public void save(BlkSgnPStepSigner entry, java.sql.Connection connection) throws StatusException, java.sql.SQLException, BoException {
    insertBo(entry, connection);
  }
}
