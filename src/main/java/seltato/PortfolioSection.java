/*
 * Enumerates the portfolio view sections that can be shown, each tied to a theme message key.
 * describe turns a section into a two-entry map with its constant name under "type" and its
 * localized text under "description".
 */
package seltato;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum PortfolioSection {

    GENERAL_INFO("90002310"),
    SIGNATORIES("90002311"),
    DOWNLOAD_DOCUMENT("90002312"),
    SHARE_PORTFOLIO_VIEW("90002313");

    final String messageKey;

    PortfolioSection(String messageKey) {
        this.messageKey = messageKey;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public Map<String, String> describe(OrgTheme info, Locale locale) {
        Map<String, String> details = new HashMap<>();
        details.put("type", this.name());
        details.put("description", info.getTextForLocale(this.getMessageKey(), locale));
        return details;
    }

}
