/*
 * Binds the inherited BusinessLogic operations to the mobile package's ContactRequest; newBo
 * returns a new instance on every call.
 */
package seltato;

import welroren.mobile.bo.ContactRequest;

public class ContactRequestDao extends BusinessLogic<ContactRequest> {

    public ContactRequestDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected ContactRequest newBo() {
        return new ContactRequest();
    }

}
