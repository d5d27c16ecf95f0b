/*
 * Gives BusinessLogic access to CntngntUserType records and adds an ID lookup through a
 * registry-held service.
 */
package seltato;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntngntUserType;

public class CntngntUserTypeDao extends BusinessLogic<CntngntUserType>
{
    public CntngntUserTypeDao(AppContext context, SecAppServerThread session)
    {
        super(context, session);
    }

    @Override
    protected @NotNull CntngntUserType newBo()
    {
        return new CntngntUserType();
    }

    public CntngntUserType findUserTypeById(Long id) throws DaoException
    {
        // Uses the user-type service from the SecPkiSessionRegistry singleton rather than the
        // inherited connection-based findById.
        return SecPkiSessionRegistry.getInstance().getCntngntUserTypeService().findById7(id);
    }
}
