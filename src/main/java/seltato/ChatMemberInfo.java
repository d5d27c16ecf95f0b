package seltato;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.ChatMember;

/**
 * Transfer copy of a chat member's key: the id of its chat and the member's user id.
 */
public class ChatMemberInfo extends TransferObject {

    private static final long serialVersionUID = 1520411093395585167L;

    private Long chatMemberId;

    private Long memberUserId;

    public static ChatMemberInfo fromChatMember(@NotNull ChatMember chatMember) {
        var cmi = new ChatMemberInfo();
        cmi.chatMemberId = chatMember.getChatId();
        cmi.memberUserId = chatMember.getUserId();

        return cmi;
    }

    public Long getChatMemberId() {
        return chatMemberId;
    }

    public Long getMemberUserId() {
        return memberUserId;
    }
}
