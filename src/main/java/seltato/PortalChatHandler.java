/*
 * Handles chat requests through the portal service, reading the chat ID from the first path
 * parameter when isRedirectEnabled() holds. GET returns one chat, with its messages for an "Info"
 * path parameter, or otherwise all chats keyed by ID. POST adds members to that chat, forwards a
 * message or sends a new one, and without a chat ID it creates a chat. PUT only removes members.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.portal.bo.Chat;

public class PortalChatHandler extends PortalRequestHandler {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return chatMethods;
    }

    @Override
    protected void executeGet(final AppContext appContext, final Connection sqlConnection) throws SQLException, StatusException, ErrorCodeException {
        if ( isRedirectEnabled() ) {
            final Long chatId = getParamLong(0);
            // Members are always included for a single chat. Only the preview depends on
            // includePreview, which counts as present whatever its value and matches
            // case-insensitively through the parameter map of PortalRequestHandler.
            final boolean includeMembers = true;
            final boolean includePreview = hasParameter("includePreview");

            final Chat chat;

            if ( hasAnyParam( "Info") ) {
                chat = getPortalService().getChatWithMessages(chatId, includePreview);
            } else {
                chat = getPortalService().getChat(chatId, includeMembers, includePreview);
            }

            // resultMap is replaced by the chat's map rather than filled, so anything put into it
            // before is dropped.
            resultMap = getPortalService().chatToMap(chat);
        } else {
            for (final Chat chat : getPortalService().getChats()) {
                resultMap.put(chat.getId().toString(), getPortalService().chatToMap(chat));
            }

        }
    }

    @Override
    protected void executePost(final AppContext appContext, final Connection sqlConnection) throws SQLException, StatusException, ErrorCodeException {
        if ( isRedirectEnabled() ) {
            final Long chatId = getParamLong(0);

            // The branches are tried in order. A "Member" path parameter never forwards or sends,
            // and even then nothing happens unless a "users" or "user" parameter is given. A
            // request with both forwardto and message only forwards.
            if ( hasAnyParam( "Member") ) {
                final Map<String, Object> params = getParameters();

                if ( hasAnyParameter("users", "user") ) {
                    final List<String> userNames = MapValues.getStringList(params, "users", "user");
                    getPortalService().addChatMembers(chatId, userNames);
                }
            } else if (hasParameter("forwardto")) {
                final List<Long> memberIds = getLongList("forwardto");
                final Long messageId = getLongValue("messageid");

                // A forward needs the message ID, so a missing one fails with status 400 before
                // the service is called.
                if ( messageId == null ) {
                    throw new ErrorCodeException("MessageId to be forwarded is missing.",
                            400);
                }

                getPortalService().forwardMessage(chatId, messageId, memberIds, false);
            } else if (hasParameter("message")) {
                // A message to the chat, with the uploads as its attachments; its ID is returned.
                final Long messageId = getPortalService().sendChatMessage(chatId, getParameter("subject"), getParameter("message"),
                        null, getRequest().getUploadedFiles(), getLongValue("replyto"), null);
                // The ID of the sent message is returned to the client under "messageid".
                resultMap.put("messageid", messageId);
            }

        } else {
            final Map<String, Object> params = getParameters();

            final String name = MapValues.getString(params, "name");
            final String description = MapValues.getString(params,"description");

            final List<String> userNames = MapValues.getStringList(params, "users");

            // Without a chat ID the request creates a chat from the name, description and users
            // parameters, and the new ID is returned under "chatid".
            final Long chatId = getPortalService().createChat(name, description, userNames);
            resultMap.put("chatid", chatId);
        }

    }

    @Override
    protected void executePut(final AppContext appContext, final Connection sqlConnection) throws SQLException, StatusException, ErrorCodeException {
        // Members are removed only with exactly three path parameters, one of them "Member". The
        // names come from the "Member" value split at commas, so "a,b" removes two members. Any
        // other PUT fails.
        if ( getParamCount() == 3 && hasAnyParam( "Member") ) {
            final Long chatId  = getParamLong(0);
            final String[] userNames = StringUtils.split(getStringParam("Member"),',');
            getPortalService().removeChatMembers(chatId, Arrays.asList(userNames));
        } else {
            throw new ErrorCodeException("Deletion of chats is not iomplemented yet.");
        }
    }
}
