/*
 * Data access for sign-up configuration user-group records, built on AbstractDatabaseCheck rather
 * than BusinessLogic. It passes the context and session through to that base class.
 */
package seltato;

import welroren.user.bo.SignUpConfUsrGrp;

/**
 * Supplies blank SignUpConfUsrGrp instances.
 */
public class SignUpConfUsrGrpDao extends AbstractDatabaseCheck<SignUpConfUsrGrp>
    {
    public SignUpConfUsrGrpDao(AppContext appContext, SecAppServerThread session) {
        super(appContext, session);
    }

@Override
    protected SignUpConfUsrGrp newBo() {
        return new SignUpConfUsrGrp();
        }

        }
