/*
 * Data access for MessageReceiver rows; MessageDao reaches it through the registry to write and
 * count the receivers of a message.
 */
package seltato;

import welroren.mobile.portal.bo.MessageReceiver;

public class MessageReceiverDao extends BusinessLogic<MessageReceiver> {

    public MessageReceiverDao(AppContext appContext, SecAppServerThread serverThread) {
        super(appContext, serverThread);
    }

    @Override
    protected MessageReceiver newBo() {
        return new MessageReceiver();
    }
}
