/*
 * Builds the template model for editing portfolio views. It combines a description of every
 * PortfolioSection for the theme and locale with the enabled sections, title, details and
 * accessibility of the internal and public options, each stored under its own key.
 */
package seltato;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class PortfolioViewMapper {
    public static Map<String, Object> buildPortfolioViewMap(PortfolioViewOptions internal, PortfolioViewOptions public_, OrgTheme theme, Locale locale) {
        // Lists every section, whether or not it is selected, while the *_portfolio_view_items
        // keys hold only the enabled ones; for example, public options with only signatories set
        // give [SIGNATORIES].
        List<?> itemTypes = Arrays.stream(PortfolioSection.values())
                .map(viewItem -> viewItem.describe(theme, locale))
                .collect(Collectors.toList());

        Map<String, Object> model = new HashMap<>();
        model.put("portfolio_view_item_types", itemTypes);
        model.put("internal_portfolio_view_items", internal.getPortfolioViewItems());
        model.put("public_portfolio_view_items", public_.getPortfolioViewItems());
        // Absent titles and details become "", so the template always receives a string.
        model.put("title_public_view", public_.getTitle().orElse(""));
        model.put("details_public_view", public_.getDetails().orElse(""));
        model.put("public_accessible", public_.isAccessible());
        model.put("title_internal_view", internal.getTitle().orElse(""));
        model.put("details_internal_view", internal.getDetails().orElse(""));
        model.put("internal_accessible", internal.isAccessible());

        return model;
    }
}
