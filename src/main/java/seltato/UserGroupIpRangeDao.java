/*
 * Gives BusinessLogic a new UserGroupIpRange as its template object and adds no queries of its
 * own.
 */
package seltato;

import welroren.workflow.bo.UserGroupIpRange;

public class UserGroupIpRangeDao extends BusinessLogic<UserGroupIpRange> {

    public UserGroupIpRangeDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected UserGroupIpRange newBo() {
        return new UserGroupIpRange();
    }
}
