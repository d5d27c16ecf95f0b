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
}
