/*
 * Binds the generic BusinessLogic queries to ActionType records by supplying a fresh ActionType as
 * the example object.
 */
package seltato;

import welroren.mobile.bo.ActionType;

public class ActionTypeDao extends BusinessLogic<ActionType>
{
    public ActionTypeDao(AppContext context, SecAppServerThread session) 
    {
        super(context, session);
    }

    @Override
    protected ActionType newBo() 
    {
        return new ActionType();
    }
}
