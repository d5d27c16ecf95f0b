/*
 * Data access for MessageFlags rows through the shared BusinessLogic base, which gets the context
 * and server thread unchanged.
 */
package seltato;

import welroren.mobile.portal.bo.MessageFlags;

public class MessageFlagsDao extends BusinessLogic<MessageFlags> {
    public MessageFlagsDao(AppContext appContext, SecAppServerThread serverThread) {
        super(appContext, serverThread);
    }

    @Override
    protected MessageFlags newBo() {
        return new MessageFlags();
    }
}
