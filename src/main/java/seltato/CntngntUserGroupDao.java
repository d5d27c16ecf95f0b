/*
 * Binds the inherited BusinessLogic data-access methods to CntngntUserGroup records through newBo,
 * which returns an empty record.
 */
package seltato;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntngntUserGroup;

public class CntngntUserGroupDao extends BusinessLogic<CntngntUserGroup>
{
    public CntngntUserGroupDao(AppContext context, SecAppServerThread session)
    {
        super(context, session);
    }

    @Override
    protected @NotNull CntngntUserGroup newBo()
    {
        return new CntngntUserGroup();
    }
}
