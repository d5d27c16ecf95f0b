/*
 * Builds a notification about transactions of one type. The constructor stores the type string
 * under the TYPE parameter. When rendering, findTransactionType reads that string back, turns it
 * into the enum constant, and takes the constant's message key. The localized text for that key is
 * then put into a themed template. The mail version pairs a decorated themed title with that same
 * body.
 */
package seltato;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Page showing Stripe transactions of a given type.
 * 
 *
 */
public class StripeTransactionPage extends Notification2 {

    /** Rebuilds a stored notification of this type from its stored values. */
    public StripeTransactionPage(NotificationBuilder builder) {
        super(builder);
    }


	

	public StripeTransactionPage(Long adminUserEntityId, Long orgId, StripeTransactionType transactionType) {
		super(adminUserEntityId, orgId, buildTypeParams(transactionType), true);
		
	}

	/**
	 * Builds a map with one entry. For example, SIGNATURE_CONTINGENT gives
	 * {TYPE=signature_contingent}, which findTransactionType later turns back into the constant.
	 */
	private static Map<String, Object> buildTypeParams(StripeTransactionType transactionType) {
		Map<String, Object> typeParams = new HashMap<>();
		typeParams.put("TYPE", transactionType.getType());
		return typeParams;
	}

	

	@Override
	public NotificationRestriction getMatcher() {
		return new NotificationOptionsBuilder().build();
	}

	@Override
	public StringBuilder renderBody(Locale locale, OrgTheme orgTheme) {
		// When no TYPE parameter is stored, the Optional is empty. A stored TYPE that matches no
		// constant makes fromType throw IllegalArgumentException, and this call passes that
		// exception on.
		Optional<String> transactionText = findTransactionType().map(StripeTransactionType::getMessageKey)
				.map(textKey -> orgTheme.getTextForLocale(textKey, locale));
		// Every "%s1" in the template is replaced. When no type text was found, each one is
		// replaced with an empty string.
		String theText = orgTheme.getTextForLocale("95000118", locale).replaceAll("%s1", transactionText.orElse(""));
		
		return new StringBuilder(theText);
	}

	@Override
	public Optional<HelpText> renderMailContent(Locale locale, OrgTheme orgTheme) {
		return Optional.of(new HelpText(decorateTitle(orgTheme.getTextForLocale("95000119",locale)), renderBody(locale, orgTheme).toString()));
	}
	
	private final Optional<StripeTransactionType> findTransactionType() {
		return getStringParameter("TYPE").map(StripeTransactionType::fromType);
	}

	@Override
	public Optional<EmailAction> getDetails() {
		return Optional.of(new OpenDeeplinkAction("/rest/v2/StripeTransaction", "95000117"));
	}

	public static enum StripeTransactionType {

		SIGNATURE_CONTINGENT("signature_contingent", "95000120");

		private final String messageKey;
		private final String type;

		/**
		 * Maps each type string, exactly as declared, to its constant. The static block fills it
		 * once when the class loads.
		 */
		private static final Map<String, StripeTransactionType> lookupByType = new HashMap<>();

		static {
			for (var t : StripeTransactionType.values()) {
				lookupByType.put(t.getType(), t);
			}
		}

		private StripeTransactionType(String type, String messageKey) {
			this.messageKey = messageKey;
			this.type = type;
		}

		public String getMessageKey() {
			return messageKey;
		}

		public String getType() {
			return type;
		}

		/**
		 * The input is lowercased before the lookup, so "SIGNATURE_CONTINGENT" also resolves. A
		 * null input fails in toLowerCase, and an unknown type throws IllegalArgumentException.
		 */
		public static StripeTransactionType fromType(String type) {
			return Optional.ofNullable(lookupByType.get(type.toLowerCase()))
					.orElseThrow(() -> new IllegalArgumentException("Unknown key: " + type));

		}
	}
}
