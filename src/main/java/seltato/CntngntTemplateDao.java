package seltato;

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
}
