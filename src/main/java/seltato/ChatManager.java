/*
 * Reads chats and messages through DAOs from BusinessLogicRegistry on the injected connection, and
 * can fill in a chat's members, messages and attachments. loadChat goes through enrichChat to
 * loadChatContent, which calls loadMessageDetails for each message it loads. Membership checks for
 * chats and messages are cached per session. removeUser and deleteMessage delete a user's
 * messages, the flags, receivers and documents of those messages, and the user's chat memberships.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.Chat;
import welroren.mobile.portal.bo.ChatFlags;
import welroren.mobile.portal.bo.ChatMember;
import welroren.mobile.portal.bo.Message;
import welroren.mobile.portal.bo.MessageFlags;
import welroren.mobile.portal.bo.MessageReceiver;
import welroren.mobile.portal.bo.PortalDocument;

@Service(module = PortalModule.PORTAL, scope = ScopeMode.REQUEST)
public class ChatManager
{
	@Injectable
	private Connection             connection;

	/**
	 * Serves as the session scope of both membership caches and as the source of the current user
	 * and org in loadUserMessages.
	 */
	@Injectable
	private AbstractServerSession  chatService;

	@Injectable
	private PortalDocumentManager  documentService;

	/**
	 * Only used to create document previews when details are requested.
	 */
	@Injectable
	private DocumentPreviewCreator documentIndexer;


	/**
	 * Each call looks the DAO up again; no DAO is kept in a field.
	 */
	private static MessageDao messageDao()
	{
		return BusinessLogicRegistry.getInstance(MessageDao.class);
	}

	private static ChatDao chatDao()
	{
		return BusinessLogicRegistry.getInstance(ChatDao.class);
	}


	private static ChatMemberDao chatMemberDao()
	{
		return BusinessLogicRegistry.getInstance(ChatMemberDao.class);
	}

	final @NotNull Chat findChat(@NotNull Long chatId) throws SQLException, StatusException
	{
		return loadChat(chatId, false, false, false);
	}

	final @NotNull Chat loadChat(@NotNull Long chatId, boolean enrich, boolean withMessages, boolean withDetails) throws SQLException, StatusException
	{
		return enrichChat(chatDao().findById(chatId, connection), enrich, withMessages, withDetails);
	}

	/**
	 * With enrich false the chat comes back unchanged and the other two flags are ignored.
	 */
	final @NotNull Chat enrichChat(@NotNull Chat chat, boolean enrich, boolean withMessages, boolean withDetails) throws SQLException, StatusException
	{
		if (enrich == false)
		{
			return chat;
		}

		return loadChatContent(chat, withMessages, withDetails);
	}

	/**
	 * Answers are cached per session, keyed by chat id and user id, so only the first check of a
	 * pair reaches the database. A later membership change is not seen while that entry stays
	 * cached. Database errors surface as SharedAccessException.
	 */
	final boolean isChatMember(@NotNull Long chatId, @NotNull Long userId)
	{

		return CacheManager.getInstance() //
				.sessionCacheFor(ChatManager.class, chatService, ChatMemberKey.class, Boolean.class) //
				.get(new ChatMemberKey(chatId, userId), () -> {
					try
					{
						return chatMemberDao().isMemberOfChat(chatId, userId, connection);
					}
					catch (SQLException e)
					{
						throw new SharedAccessException("Cannot check whether user is member of chat.", e);
					}
				});

	}

	/**
	 * Same caching as isChatMember, but the cache is requested for MessageMemberKey rather than
	 * ChatMemberKey.
	 */
	final boolean isMessageMember(@NotNull Long messageId, @NotNull Long userId)
	{

		return CacheManager.getInstance() //
				.sessionCacheFor(ChatManager.class, chatService, MessageMemberKey.class, Boolean.class) //
				.get(new MessageMemberKey(messageId, userId), () -> {
					try
					{
						return messageDao().canAccessMessage(messageId, userId, connection);
					}
					catch (SQLException e)
					{
						throw new SharedAccessException("Cannot check whether user is member of chat.", e);
					}
				});

	}

	private List<ChatMember> findChatMembers(@NotNull Long chatId) throws SQLException
	{
		return chatMemberDao().findMembersByChatId(chatId, connection);
	}

	/**
	 * Members are always reloaded. With allMessages every message is loaded with its attachments,
	 * and the first one in the DAO's order is taken as the latest; otherwise only the latest
	 * message is fetched. withDetails only decides whether previews are made. When a latest
	 * message exists, its creation date, icon and attachments become the chat's; otherwise the
	 * chat keeps its own values for these.
	 */
	final @NotNull Chat loadChatContent(@NotNull Chat chat, boolean allMessages, boolean withDetails) throws SQLException
	{

		Objects.requireNonNull(chat, "Cannot load chat members and messages. Chat is null.");

		chat.setMembers(findChatMembers(chat.getId()));

		Message latest = null;

		if (allMessages)
		{
			final List<Message> messages = BusinessLogicRegistry.getInstance(MessageDao.class).findChatMessages(chat.getId(), connection);
			for (Message m : messages)
			{
				loadMessageDetails(m, withDetails);
			}
			chat.setMessages(messages);

			latest = CollectionUtils.first(messages);
		}
		else
		{

			latest = BusinessLogicRegistry.getInstance(MessageDao.class).findLatestChatMessage(chat.getId(), connection);
			// loadMessageDetails passes a null message straight back, so a missing latest message
			// needs no check here.
			loadMessageDetails(latest, withDetails);
		}

		if (latest != null)
		{
			chat.setDateCreated(latest.getCreationDate());
			chat.setIcon(latest.getIcon());
			chat.setDocuments(latest.getAttachments());
		}

		return chat;
	}

	/**
	 * Attachments are always fetched and set. withDocuments only decides whether a preview is
	 * created for each one, and nothing is previewed for an empty list.
	 */
	final Message loadMessageDetails(Message m, boolean withDocuments) throws SQLException
	{
		if (m == null)
		{
			return m;
		}

		final List<PortalDocument> documents = documentService.getMessageDocuments(m.getId());

		if (withDocuments && CollectionUtils.isNotEmpty(documents))
		{
			documents.forEach(documentIndexer::createPreview);
		}

		m.setAttachments(documents);
		return m;
	}

	/**
	 * With details, attachments are loaded, but previews are never created because false is passed
	 * on.
	 */
	final Message loadMessage(@NotNull Long messageId, boolean withDetails) throws SQLException, StatusException
	{
		Objects.requireNonNull(messageId, "Cannot get message. MessageId is null.");

		final Message message = messageDao().findById(messageId, connection);

		if (withDetails == false)
		{
			return message;
		}

		return loadMessageDetails(message, false);
	}

	/**
	 * Each of the user's messages in the org is deleted first through deleteMessage. Then every
	 * ChatMember and ChatFlags row matched by the user id alone is removed, so those two deletions
	 * are not limited to orgId.
	 */
	public void removeUser(@NotNull Long userId, @NotNull Long orgId) throws StatusException, SQLException
	{
		for (Message m : findUserMessages(userId, orgId))
		{
			deleteMessage(m.getId(), orgId);
		}

		ChatMember member = new ChatMember();
		member.setUserId(userId);

		long deleteCount = BusinessLogicRegistry.getInstance(ChatMemberDao.class).deleteBoCount(member, connection);
		Logger.logVerbose("Deleted " + deleteCount + " entries from ChatMember table for UserIdId '" + userId + "'");

		ChatFlags cflags = new ChatFlags();
		cflags.setUserId(userId);

		deleteCount = BusinessLogicRegistry.getInstance(ChatFlagsDao.class).deleteBoCount(cflags, connection);
		Logger.logVerbose("Deleted " + deleteCount + " entries from ChatFlags table for UserIdId '" + userId + "'");
	}


	/**
	 * The message's flags, receivers and stored documents are removed before the message row. The
	 * row count must be exactly 1; with 0, as for an unknown id, a StorageException is thrown
	 * after the dependent deletions have already run.
	 */
	public void deleteMessage(@NotNull Long messageId, @NotNull Long orgId) throws StatusException, SQLException
	{

		MessageFlags mflags = new MessageFlags();
		mflags.setMessageId(messageId);
		BusinessLogicRegistry.getInstance(MessageFlagsDao.class).deleteBoCount(mflags, connection);


		MessageReceiver mrec = new MessageReceiver();
		mrec.setMessageId(messageId);
		BusinessLogicRegistry.getInstance(MessageReceiverDao.class).deleteBoCount(mrec, connection);

		documentService.deleteMessageDocuments(messageId, orgId);

		Message message = new Message();
		message.setId(messageId);
		long deleteCount = BusinessLogicRegistry.getInstance(MessageDao.class).deleteBoCount(message, connection);

		if (deleteCount != 1)
		{
			throw new StorageException("Deleted " + deleteCount + " number of message with id '" + messageId + "'. Must be exactly 1!");
		}

	}

	/**
	 * Works on the session's own user and org; withDetails controls previews as in
	 * loadMessageDetails.
	 */
	public @NotNull List<Message> loadUserMessages(boolean withDetails) throws SQLException, StatusException
	{

		List<Message> messages = findUserMessages(chatService.getUserIdNumber(), chatService.getOrgId());

		for (Message m : messages)
		{
			loadMessageDetails(m, withDetails);
		}

		return messages;
	}

	private List<Message> findUserMessages(@NotNull Long userId, @NotNull Long orgId) throws StatusException, SQLException
	{
		Objects.requireNonNull(userId, "Cannot load messages of user. UserIdId is null.");
		Objects.requireNonNull(orgId, "Cannot load messages of user. OrgId is null.");

		return BusinessLogicRegistry.getInstance(MessageDao.class).findAllByUserAndOrg(userId, orgId, connection);
	}


	/**
	 * Cache key pairing a message id with a user id for isMessageMember.
	 */
	private static class MessageMemberKey extends CacheKey2<Long, Long>
	{
		public MessageMemberKey(Long messageId, Long userId)
		{
			super(messageId, userId);
		}
	}

	private static class ChatMemberKey extends CacheKey2<Long, Long>
	{
		public ChatMemberKey(Long chatId, Long userId)
		{
			super(chatId, userId);
		}
	}
}
