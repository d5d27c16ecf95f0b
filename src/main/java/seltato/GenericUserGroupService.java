package seltato;

import welroren.mobile.bo.GenericUserGroup;

/**
 * Business logic for generic user groups, the common reference to local and external user groups
 * of an organization.
 */
public class GenericUserGroupService extends BusinessLogic<GenericUserGroup> {

    public GenericUserGroupService(AppContext appContext, SecAppServerThread thread) {
        super(appContext, thread);
    }

    @Override
    protected GenericUserGroup newBo() {
        return new GenericUserGroup();
    }
}
