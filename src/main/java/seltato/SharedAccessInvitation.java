/*
 * Represents an invitation for a user group to accept or reject access to a shared folder or
 * document. Its progress is kept as a STATUS text attribute that starts at open, and the body
 * template, the e-mail action and the deeplink all switch on that status. The accept and reject
 * handlers handed out by getDetails take the invitation from the action context, set its new
 * status, store it through NotificationDao and then persist a follow-up notification for the
 * inviter. As a PageProvider, it can also rebuild itself under a new id from its stored
 * attributes.
 */
package seltato;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Invitation to a shared folder or document, which the recipient can accept or reject.
 */

public class SharedAccessInvitation extends Notification2 implements PageProvider
{

    /** Rebuilds a stored notification of this type from its stored values. */
    public SharedAccessInvitation(NotificationBuilder builder) {
        super(builder);
    }


    /**
     * Each status pairs the text stored under STATUS with the message key of its body template.
     * The constructor takes the stored key first, so OPEN stores "open".
     */
    public enum InvitationStatus
    {
        OPEN("open", "95000229"),
        ACCEPTED("accpeted", "95000230"),
        REJECTED("rejected", "95000231");

        private final String messageKey;
        private final String statusKey;

        InvitationStatus(String statusKey, String messageKey)
        {
            this.messageKey = messageKey;
            this.statusKey = statusKey;
        }

        public String getStatusKey()
        {
            return statusKey;
        }

        /**
         * Stored text must match statusKey exactly and case-sensitively, so changing a constant's
         * statusKey stops already saved notifications from parsing. A null or unmatched key throws
         * IllegalArgumentException.
         */
        public static InvitationStatus fromStatusKey(String statusKey)
        {
            for (InvitationStatus status : values())
            {
                if (status.statusKey.equals(statusKey))
                {
                    return status;
                }
            }
            throw new IllegalArgumentException("Unknown key: " + statusKey);
        }
    }

    /**
     * Each type has three keys: typeName is what gets stored, messageKey gives the localized type
     * inside body and subject text, and labelKey captions the deeplink offered once an invitation
     * is accepted.
     */
    public enum ResourceType
    {
        FOLDER("folder", "95000235", "95000237"),
        DOCUMENT("document", "95000234", "95000238");

        private final String messageKey;
        private final String typeName;
        private final String labelKey;

        ResourceType(String typeName, String messageKey, String labelKey)
        {
            this.messageKey = messageKey;
            this.typeName = typeName;
            this.labelKey = labelKey;
        }

        public String getMessageKey()
        {
            return messageKey;
        }

        public String getTypeName()
        {
            return typeName;
        }

        /**
         * Uses the same exact-match lookup as fromStatusKey. Callers wrap it in Optional.map, so a
         * missing attribute falls back to DOCUMENT, but an unknown name still throws.
         */
        public static ResourceType fromTypeName(String typeName)
        {
            for (ResourceType type : values())
            {
                if (type.typeName.equals(typeName))
                {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown key: " + typeName);
        }
    }

    /**
     * The recipient is optional here. The auth tag is always derived from sharedAccessId, so every
     * invitation for the same shared access carries the same tag.
     */
    public SharedAccessInvitation(@NotNull Long id,
                                  @NotNull Long orgId,
                                  @NotNull Optional<GenericUserGroupId> receipientId,
                                  @NotNull ResourceType ressourceType,
                                  @NotNull String ressourceName,
                                  @NotNull Long ressourceId,
                                  @NotNull String inviterName,
                                  @NotNull Long inviterId,
                                  @NotNull Long sharedAccessId)
    {
        super(id,
              orgId,
              receipientId,
              Optional.of(AuthTag.withSuffix("SHARED_ACCESS_RESSOURCE", sharedAccessId)),
              buildAttributes(ressourceType, ressourceName, ressourceId, inviterName, inviterId, sharedAccessId),
              true);
    }

    /**
     * Takes the recipient group directly rather than as an Optional and passes no notification id
     * to Notification2; it builds the same tag and attributes as the other constructor.
     */
    public SharedAccessInvitation(@NotNull GenericUserGroupId ug,
                                  @NotNull Long orgId,
                                  @NotNull ResourceType ressourceType,
                                  @NotNull String ressourceName,
                                  @NotNull Long ressourceId,
                                  @NotNull String inviterName,
                                  @NotNull Long inviterId,
                                  @NotNull Long sharedAccessId)
    {
        super(ug,
              orgId,
              Optional.of(AuthTag.withSuffix("SHARED_ACCESS_RESSOURCE", sharedAccessId)),
              buildAttributes(ressourceType, ressourceName, ressourceId, inviterName, inviterId, sharedAccessId),
              true);

    }

    /**
     * Every new invitation starts with STATUS open, whatever the caller passes. The inviter id and
     * shared access id are stored as Long values and read back later with getLongParameter.
     */
    @NotNull
    private static Map<String, Object> buildAttributes(ResourceType ressourceType,
                                                       String ressourceName,
                                                       Long ressourceId,
                                                       String inviterName,
                                                       Long inviterId,
                                                       Long sharedAccessId)
    {
        Map<String, Object> props = new HashMap<>();
        props.put("RESSOURCE_TYPE", ressourceType.getTypeName());
        props.put("RESSOURCE_NAME", ressourceName);
        props.put("RESSOURCE_ID", ressourceId);
        props.put("INVITER_NAME", inviterName);
        props.put("INVITER_ID", inviterId);
        props.put("SHARED_ACCESS_ID", sharedAccessId);
        props.put("STATUS", InvitationStatus.OPEN.getStatusKey());
        return props;
    }

    @Override
    public NotificationRestriction getMatcher()
    {
        return new NotificationOptionsBuilder().setForAdmin(false).setForServer(false).build();
    }

    @Override
    public StringBuilder renderBody(Locale locale, OrgTheme theme)
    {
        // The template depends on the status, so the same invitation reads differently once
        // accepted or rejected. %s1 takes the inviter name, %s2 the localized type and %s3 the
        // resource name, and a missing name becomes empty text. A FOLDER invitation, for example,
        // takes %s2 from the text under FOLDER's messageKey.
        String text = theme.getTextForLocale(getStatus().messageKey, locale);
        final Optional<String> inviterName = getStringParameter("INVITER_NAME");
        final String ressourceTypeText = theme.getTextForLocale(getResourceType().getMessageKey(), locale);
        final Optional<String> resourceName = getStringParameter("RESSOURCE_NAME");
        text = text.replace("%s1", inviterName.orElse(""))
                   .replace("%s2", ressourceTypeText)
                   .replace("%s3", resourceName.orElse(""));
        return new StringBuilder(text);
    }

    @Override
    public Optional<HelpText> renderMailContent(Locale locale, OrgTheme theme)
    {
        // The subject comes from buildSubject and is then decorated; the body matches the in-app
        // text for the current status.
        return Optional.of(new HelpText(decorateTitle(buildSubject(locale, theme)),
                                                   this.renderBody(locale, theme).toString()));
    }

    private final String buildSubject(Locale locale, OrgTheme theme)
    {
        // The subject template uses named placeholders, %resourceType and %ressourcName spelled
        // exactly as here, rather than the numbered ones in the body; any other spelling in the
        // template is left unreplaced.
        String titleText = theme.getTextForLocale("95000236", locale);
        final String ressourceTypeText = theme.getTextForLocale(getResourceType().getMessageKey(), locale);
        final Optional<String> stringParameter = getStringParameter("RESSOURCE_NAME");
        titleText = titleText.replace("%resourceType", ressourceTypeText)
                             .replace("%ressourcName", stringParameter.orElse(""));
        return titleText;
    }

    private final InvitationStatus getStatus()
    {
        // A missing STATUS counts as open, but stored text that matches no status throws, and that
        // exception surfaces from renderBody and getDetails.
        return this.getStringParameter("STATUS").map(InvitationStatus::fromStatusKey).orElse(InvitationStatus.OPEN);
    }

    private final ResourceType getResourceType()
    {
        return this.getStringParameter("RESSOURCE_TYPE")
                   .map(ResourceType::fromTypeName)
                   .orElse(ResourceType.DOCUMENT);
    }

    private final String buildAccessUrl()
    {
        // Fills the stored shared access id into the path, so id 42 replaces %id% and the URL ends
        // in SharedAccess/42. Accept, deny and the accepted-state deeplink all use this one URL.
        final Long sharedAccessId = this.getLongParameter("SHARED_ACCESS_ID").orElse(null);
        return "/rest/portal/v1/SharedAccess/%id%".replace("%id%", sharedAccessId + "");
    }

    @Override
    public Optional<EmailAction> getDetails()
    {

        // The status decides the action. While open, two calls to the same URL carry the bodies
        // {accept : true} or {deny : true}, each with its own label key and handler. Once
        // accepted, a deeplink is captioned with the resource type's labelKey, and a rejected
        // invitation gets nothing.
        return switch (this.getStatus())
        {
            case OPEN -> // Shared access has not been accepted or declined.
                Optional.of(new ExecuteActionPairAction(
                        buildAccessUrl(),
                        "{accept : true}",
                        "95000232",
                        acceptAction(),
                        buildAccessUrl(),
                        "{deny : true}",
                        "95000233",
                        rejectAction()));
            case ACCEPTED -> // Shared access has been accepted, direct to resource instead.
                Optional.of(new OpenDeeplinkAction(buildAccessUrl(), getResourceType().labelKey));
            default -> // Shared access has been declined, no proper action for the notification.
                Optional.empty();
        };
    }

    /**
     * Changes only the in-memory attribute; the handlers persist it afterwards with
     * NotificationDao.update.
     */
    public void markAccepted()
    {
        putParameter("STATUS", InvitationStatus.ACCEPTED.getStatusKey());
    }

    public void markRejected()
    {
        putParameter("STATUS", InvitationStatus.REJECTED.getStatusKey());
    }

    /**
     * The handler changes the status of the invitation taken from the action context, while the
     * inviter notice's fields come from the attributes of the instance that created the handler.
     */
    private final ActionHandler acceptAction()
    {
        return (actionContext ->
        {
            // Update status.
            final NotificationDao notificationDao = BusinessLogicRegistry.getInstance(NotificationDao.class);
            // The cast expects the context to hold a SharedAccessInvitation; any other type throws
            // ClassCastException.
            final SharedAccessInvitation notification = (SharedAccessInvitation) actionContext.getInvitation();
            notification.markAccepted();
            try
            {
                // A failed update is only logged, and the inviter notice below is still persisted,
                // whereas rejectAction returns early in that case.
                notificationDao.update(notification, actionContext.getConnection());

            } catch (Exception e)
            {
                // After logging, control falls through to creating the notice. A missing
                // INVITER_ID, RESSOURCE_NAME or RESSOURCE_ID attribute throws
                // IllegalArgumentException there, and the current user's full name becomes empty
                // text when it cannot be looked up.
                Logger.logException(e, "Mark PortalSharedAccessInvitation as Accepted failed. " + notification.getId());
            }

            // Create new notification for inviter.
            new NotificationService(actionContext.getAppContext())
                    .persistNotification(new ResourceInviteNotice(getLongParameter("INVITER_ID").orElseThrow(() -> new IllegalArgumentException(
                    "Inviter Id not found.")),
                                                            getOrgId(),
                                                            getGenericUserGroupId(),
                                                            getRoleKey(),
                                                            getResourceType(),
                                                            getStringParameter("RESSOURCE_NAME").orElseThrow(() -> new IllegalArgumentException(
                                                                    "Ressource name not found.")),
                                                            getLongParameter("RESSOURCE_ID").orElseThrow(() -> new IllegalArgumentException(
                                                                    "Ressource Id not found.")),
                                                            findFullname(getUserId(), actionContext.getAppContext()).orElse(
                                                                    "")),
                                   actionContext.getConnection());
        });
    }

    /**
     * Looks up the name through the session registry's user service. Any of the three caught
     * checked exceptions is logged with the user id and turned into an empty result.
     */
    private final Optional<String> findFullname(Long userId, AppContext applicationContext)
    {
        try
        {
            return Optional.of(SecPkiSessionRegistry.getInstance().getUserService().getFullName(userId));
        } catch (SQLException | StatusException | ErrorCodeException e)
        {
            Logger.logException(e, "Fullname not found for user id '" + userId + "'.");
        }
        return Optional.empty();
    }

    private final ActionHandler rejectAction()
    {
        return (actionContext ->
        {
            // Update status.
            final NotificationDao notificationDao = BusinessLogicRegistry.getInstance(NotificationDao.class);
            // Same cast and expectation as in acceptAction.
            final SharedAccessInvitation notification = (SharedAccessInvitation) actionContext.getInvitation();
            notification.markRejected();
            try
            {
                notificationDao.update(notification, actionContext.getConnection());

            } catch (Exception e)
            {
                // Returning here stops the handler, so the inviter gets a rejection notice only
                // after the new status has been stored.
                Logger.logException(e, "Mark PortalSharedAccessInvitation as Rejected failed. " + notification.getId());
                return;
            }

            // Create new notification for inviter.
            new NotificationService(actionContext.getAppContext())
                    .persistNotification(new InvitationRejectedNotification(getLongParameter("INVITER_ID").orElseThrow(() -> new IllegalArgumentException(
                    "Inviter Id not found.")),
                                                                      getOrgId(),
                                                                      getGenericUserGroupId(),
                                                                      getRoleKey(),
                                                                      getResourceType(),
                                                                      getStringParameter("RESSOURCE_NAME").orElseThrow(() -> new IllegalArgumentException(
                                                                              "Ressource name not found.")),
                                                                      getLongParameter("RESSOURCE_ID").orElseThrow(() -> new IllegalArgumentException(
                                                                              "Ressource Id not found.")),
                                                                      findFullname(getUserId(),
                                                                                   actionContext.getAppContext()).orElse(
                                                                                           "")),
                                   actionContext.getConnection());
        });
    }

    /**
     * Requires a recipient group: Optional.get throws NoSuchElementException for an invitation
     * created without one.
     */
    @Override
    public GenericUserGroupId getSession()
    {
        return this.getGenericUserGroupId().get();
    }

    /**
     * Copies the stored attributes into a new invitation under the given id, but buildAttributes
     * sets STATUS to open again, so a page built from an accepted invitation starts out open. Any
     * missing required attribute throws IllegalArgumentException.
     */
    @Override
    public Notification2 createPage(Long id)
    {
        return new SharedAccessInvitation(id,
                                          getOrgId(),
                                          this.getGenericUserGroupId(),
                                          getResourceType(),
                                          getStringParameter("RESSOURCE_NAME").orElseThrow(() -> new IllegalArgumentException(
                                                  "Ressource name not found.")),
                                          getLongParameter("RESSOURCE_ID").orElseThrow(() -> new IllegalArgumentException(
                                                  "Ressource Id not found.")),
                                          getStringParameter("INVITER_NAME").orElseThrow(() -> new IllegalArgumentException(
                                                  "Inviter name not found.")),
                                          getLongParameter("INVITER_ID").orElseThrow(() -> new IllegalArgumentException(
                                                  "Inviter id not found.")),
                                          getLongParameter("SHARED_ACCESS_ID").orElseThrow(() -> new IllegalArgumentException(
                                                  "Shared access id not found.")));
    }

}
