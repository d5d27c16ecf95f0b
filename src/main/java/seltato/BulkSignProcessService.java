package seltato;

import welroren.workflow.bo.BulkSignProcess;

/**
 * Business logic for {@link BulkSignProcess} objects.
 */
public class BulkSignProcessService extends BusinessLogic<BulkSignProcess> {
  /**
   * @param context Rule context.
   * @param session current session thread.
   */
  public BulkSignProcessService(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  /**
   * @return a new bulk sign process instance.
   */
  @Override
  protected BulkSignProcess newBo() {
    // Each call returns a new instance, so no state is shared between callers.
    return new BulkSignProcess();
  }

  /**
   * Stores a new bulk sign process, created now, and sets the id it got on it.
   */
  public void initialize(BulkSignProcess process, java.sql.Connection connection) throws StatusException, java.sql.SQLException, BoException {
    process.setDateCreated(new java.util.Date());
    insertBo(process, connection);
    process.setBulkSignProcessId(process.getId());
  }
}
