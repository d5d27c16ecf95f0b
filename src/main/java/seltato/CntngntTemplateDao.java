/*
 * Gives BusinessLogic access to CntngntTemplate records and forwards the inactive-by-user-type
 * lookup to a registry service.
 */
package seltato;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntngntTemplate;

public class CntngntTemplateDao extends BusinessLogic<CntngntTemplate>
{
    public CntngntTemplateDao(AppContext context, SecAppServerThread session)
    {
        super(context, session);
    }

    @Override
    protected @NotNull CntngntTemplate newBo()
    {
        return new CntngntTemplate();
    }

    public List<CntngntTemplate> findInactiveByUserType(Long cntngntUserTypeId, Long orgId) throws DaoException
    {
        // Delegates to the template service held by the SecPkiSessionRegistry singleton, so this
        // query takes no caller connection.
        return SecPkiSessionRegistry.getInstance().getCntngntTemplateService().findInactiveByUserType(cntngntUserTypeId, orgId);
    }
}
