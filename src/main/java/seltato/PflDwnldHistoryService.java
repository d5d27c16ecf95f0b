/*
 * Service for PflDwnldHistory entities, supplying only the constructor and the factory for new
 * instances.
 */
package seltato;

import welroren.workflow.bo.PflDwnldHistory;

public class PflDwnldHistoryService extends BusinessLogic<PflDwnldHistory> {

    @Override
    protected PflDwnldHistory newBo() {
      return new PflDwnldHistory();
    }

    public PflDwnldHistoryService(AppContext appContext, SecAppServerThread thread) {
        super(appContext, thread);
    }
}
