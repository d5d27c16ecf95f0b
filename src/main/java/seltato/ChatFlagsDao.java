/*
 * Data access for ChatFlags that adds nothing to the inherited BusinessLogic operations.
 */
package seltato;

import welroren.mobile.portal.bo.ChatFlags;

public class ChatFlagsDao extends BusinessLogic<ChatFlags> {

    public ChatFlagsDao(AppContext server, SecAppServerThread account) {
        super(server, account);
    }

    @Override
    protected ChatFlags newBo() {
        return new ChatFlags();
    }

}
