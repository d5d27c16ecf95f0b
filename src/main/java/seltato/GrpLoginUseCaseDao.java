/*
 * Binds GrpLoginUseCase to BusinessLogic via newBo; assignLoginTypes looks up use cases through
 * its inherited findByExample.
 */
package seltato;

import welroren.mobile.bo.GrpLoginUseCase;

public class GrpLoginUseCaseDao extends BusinessLogic<GrpLoginUseCase> {

    public GrpLoginUseCaseDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected GrpLoginUseCase newBo() {
        return new GrpLoginUseCase();
    }

}
