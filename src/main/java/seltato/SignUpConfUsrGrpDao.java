package seltato;

import welroren.user.bo.SignUpConfUsrGrp;

/**
 * Supplies blank SignUpConfUsrGrp instances. It declares no constructor, so the implicit
 * no-argument one is used.
 */
public class SignUpConfUsrGrpDao extends AbstractDatabaseCheck<SignUpConfUsrGrp>
    {
@Override
    protected SignUpConfUsrGrp newBo() {
        return new SignUpConfUsrGrp();
        }

        }
