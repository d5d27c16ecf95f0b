/*
 * Builds a pinned invitation notice about a shared resource. Unlike the licence notices, it hands
 * an optional user-group matcher and an optional resource tag to the base. The stored details hold
 * the resource type name, resource name, invitation id and inviting user's name. Rendering fills
 * three placeholders from them, using a localized label for the type.
 */
package seltato;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;

import seltato.SharedAccessInvitation.ResourceType;

public class ResourceInviteNotice extends Notification2 {

    /** Rebuilds a stored notification of this type from its stored values. */
    public ResourceInviteNotice(NotificationBuilder builder) {
        super(builder);
    }


	public ResourceInviteNotice(@NotNull Long userId, @NotNull Long recipient, @NotNull Optional<GenericUserGroupId> matcher, @NotNull Optional<AuthTag> resource, @NotNull SharedAccessInvitation.ResourceType resourceType, @NotNull String resourceName, @NotNull Long invitationId, @NotNull String invitingUser) {
		// The matcher and resource optionals are passed straight to the base, together with the
		// details map.
		super(userId, recipient, matcher, resource,
				buildDetails(resourceType, resourceName, invitationId, invitingUser), true);
	}

	private static Map<String, Object> buildDetails(ResourceType resourceType, String resourceName, Long invitationId, String invitingUser) {
		final Map<String, Object> details = new HashMap<>();
		// The type is stored by its type name, and getResourceType resolves it back through
		// ResourceType.fromTypeName.
		details.put("RESSOURCE_TYPE", resourceType.getTypeName());
		details.put("RESSOURCE_NAME", resourceName);
		// The invitation id is stored but is not read by any rendering method in this class.
		details.put("INVITATION_ID", invitationId);
		details.put("INVITEE_NAME", invitingUser);
		return details;
	}

	@Override
	public StringBuilder renderBody(Locale locale, OrgTheme defTextProvider) {
		final String content = defTextProvider.getTextForLocale("95000224", locale);
		final Optional<String> invitee = getStringParameter("INVITEE_NAME");
		// The type text comes from the localized message of the resolved ResourceType, so even a
		// missing stored type still renders with the DOCUMENT label.
		final String type = defTextProvider.getTextForLocale(getResourceType().getMessageKey(), locale);
		final Optional<String> resourceName = getStringParameter("RESSOURCE_NAME");
		// user-supplied names are inserted literally, not as regex replacement patterns
		final String body = content
				.replaceAll("%s1", Matcher.quoteReplacement(invitee.orElse("")))
				.replaceAll("%s2", type)
				.replaceAll("%s3", Matcher.quoteReplacement(resourceName.orElse("")));
		return new StringBuilder(body);
	}

	private final ResourceType getResourceType() {
		// Falls back to DOCUMENT when RESSOURCE_TYPE is absent or fromTypeName yields nothing.
		return getStringParameter("RESSOURCE_TYPE").map(ResourceType::fromTypeName).orElse(ResourceType.DOCUMENT);
	}

	@Override
	public Optional<HelpText> renderMailContent(Locale locale, OrgTheme defTextProvider) {
		// Unlike the licence notices, the email title is used undecorated, and the email always
		// exists.
		return Optional.of(new HelpText(defTextProvider.getTextForLocale("95000225", locale), renderBody(locale, defTextProvider).toString()));
	}

	@Override
	public NotificationRestriction getMatcher() {
		// Neither flag is set and no permissions are given, so this restriction is the least
		// narrowed of all the types shown.
		return new NotificationOptionsBuilder().setForAdmin(false).setForServer(false).build();
	}

	@Override
	public Optional<EmailAction> getDetails() {
		// No action is offered, so this notice has no deeplink.
		return Optional.empty();
	}
}
