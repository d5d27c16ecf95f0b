/*
 * Builds CSS for e-mails and org themes from the theme that the injected AppContext returns for an
 * org id. getEmailThemeCss produces one rule on the root selector whose custom properties come
 * from the given profile, each falling back to the theme's default variable, and adds a font-face
 * bound to --email-font-family when a font resolves. buildThemeCss emits font-face rules for every
 * font of the org's theme, optionally wrapped in a style tag.
 */
package seltato;

import java.sql.Connection;
import java.util.Objects;

import welroren.bo.OrgThemeFont;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class EmailCssProviderImpl implements EmailCssProvider {

    @Injectable
    private AppContext orgRepo;
    @Injectable
    private Connection connection;

    @Override
    public String getEmailThemeCss(ProfileTO emailTheme) {
        Objects.requireNonNull(emailTheme, "Cannot create email group CSS snippet. EMailTheme is null.");
        Objects.requireNonNull(emailTheme.getContactDirectoryId(), "Cannot create email group CSS snippet. OrgId of EMailTheme is null.");

        CssBuilder builder = CssBuilder.create();
        OrgTheme theme = orgRepo.getTheme(emailTheme.getContactDirectoryId());

        // The font-face variable is added only when the profile has a contact id and the theme
        // resolves a font for it; otherwise only the properties below are emitted.
        if (emailTheme.getContactId() != null) {
            OrgThemeFont font = theme.getFontFor(emailTheme, connection);
            if (font != null) {
                builder.addFontFaceVariable(PathUtils.stripFileName(font.getName()), font.getFontStyle(), font.getFontWeight(),
                        theme.getFontDataUrlFor(emailTheme, connection), "--email-font-family");
            }
        }

        return builder.setSelector("root")
                .addProperty("--email-font", StringUtils.valueOrDefault(emailTheme.getTimezone(), theme.getDefaultCssVariable("--email-font")))
                .addProperty("--email-summary-bg", StringUtils.valueOrDefault(emailTheme.getSecSignId(), theme.getDefaultCssVariable("--email-summary-bg")))
                .addProperty("--email-bg", StringUtils.valueOrDefault(emailTheme.getSummary(), theme.getDefaultCssVariable("--email-bg")))

                // make border radius matching the theme
                .addProperty("--border-radius", theme.getColor("--border-radius"))

                .buildCss();
    }

    @Override
    public String buildThemeCss(Long orgId, boolean includeTags) {
        OrgTheme theme = orgRepo.getTheme(orgId);

        // just return the font-faces
        CssBuilder builder = CssBuilder.create();
        if (includeTags) {
            builder.wrapInStyleTag();
        }

        // One font-face rule per font of the theme, read on the injected connection; each font
        // name passes through PathUtils.stripFileName before it is used as the family name.
        for (OrgThemeFont font : theme.getFonts(connection)) {
            builder.addFontFace(PathUtils.stripFileName(font.getName()), font.getFontStyle(), font.getFontWeight(), theme.getFontData(font));
        }

        return builder.buildFontFaceCss();
    }
}
