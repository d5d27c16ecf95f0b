/*
 * Tells an inviter that an invitee rejected a shared folder or document. The constructor flattens
 * the resource type, name, id and invitee name into a string-keyed attribute map held by
 * Notification2. renderBody reads those same keys back and fills them into a localized template,
 * and renderMailContent reuses that body for e-mail. The keys written in buildAttributes and read
 * in renderBody must stay spelled exactly alike, RESSOURCE_ prefix included.
 */
package seltato;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import seltato.SharedAccessInvitation.ResourceType;

/**
 * Notification for the inviter that a shared access invitation has been rejected.
 */

public class InvitationRejectedNotification extends Notification2
{

    /** Rebuilds a stored notification of this type from its stored values. */
    public InvitationRejectedNotification(NotificationBuilder builder) {
        super(builder);
    }


    /**
     * SharedAccessInvitation's reject handler creates this notification; the recipient and auth
     * tag pass through unchanged to Notification2.
     */
    public InvitationRejectedNotification(@NotNull Long id,
                                          @NotNull Long orgId,
                                          @NotNull Optional<GenericUserGroupId> receipientId,
                                          @NotNull Optional<AuthTag> authTag,
                                          @NotNull ResourceType ressourceType,
                                          @NotNull String ressourceName,
                                          @NotNull Long ressourceId,
                                          @NotNull String inviteeName)
    {
        super(id,
              orgId,
              receipientId,
              authTag,
              buildAttributes(ressourceType, ressourceName, ressourceId, inviteeName),
              true);
    }

    /**
     * The type is stored by its typeName rather than as the enum constant, so getResourceType can
     * turn it back with ResourceType.fromTypeName; the resource id stays a Long.
     */
    private static Map<String, Object> buildAttributes(ResourceType ressourceType,
                                                       String ressourceName,
                                                       Long ressourceId,
                                                       String inviteeName)
    {
        Map<String, Object> props = new HashMap<>();
        props.put("RESSOURCE_TYPE", ressourceType.getTypeName());
        props.put("RESSOURCE_NAME", ressourceName);
        props.put("RESSOURCE_ID", ressourceId);
        props.put("INVITEE_NAME", inviteeName);
        return props;
    }

    @Override
    public StringBuilder renderBody(Locale locale, OrgTheme theme)
    {
        // The template comes from a fixed message key. %s1 takes the invitee name, %s2 the
        // localized resource type text and %s3 the resource name, and an absent name becomes empty
        // text. For example, a stored type "folder" makes %s2 the theme text under FOLDER's
        // messageKey.
        String text = theme.getTextForLocale("95000227", locale);
        final Optional<String> stringParameter = getStringParameter("INVITEE_NAME");
        final String ressourceTypeText = theme.getTextForLocale(getResourceType().getMessageKey(), locale);
        final Optional<String> stringParameter1 = getStringParameter("RESSOURCE_NAME");
        text = text.replace("%s1", stringParameter.orElse(""))
                   .replace("%s2", ressourceTypeText)
                   .replace("%s3", stringParameter1.orElse(""));
        return new StringBuilder(text);
    }

    private final ResourceType getResourceType()
    {
        // An absent type falls back to DOCUMENT, but a stored name that matches no constant makes
        // fromTypeName throw IllegalArgumentException out of renderBody.
        return this.getStringParameter("RESSOURCE_TYPE")
                   .map(ResourceType::fromTypeName)
                   .orElse(ResourceType.DOCUMENT);
    }

    @Override
    public Optional<HelpText> renderMailContent(Locale locale, OrgTheme theme)
    {
        // The subject is taken directly from its own fixed message key, and the mail body is the
        // same text renderBody produces.
        return Optional.of(new HelpText(theme.getTextForLocale("95000228", locale),
                                                   this.renderBody(locale, theme).toString()));
    }

    @Override
    public NotificationRestriction getMatcher()
    {
        // Both the admin and server flags are off, matching SharedAccessInvitation and
        // UserContingentNotification.
        return new NotificationOptionsBuilder().setForAdmin(false).setForServer(false).build();
    }

    @Override
    public Optional<EmailAction> getDetails()
    {
        // Offers no e-mail action or link.
        return Optional.empty();
    }

}
