/*
 * Converts between stored PFViewSettings records and PortfolioViewOptions. Reading turns a null or
 * empty title or details into an empty Optional and passes the flags through as stored. Writing
 * turns empty Optionals back into "" and null flags into false, so a null title in storage comes
 * back as "" after a round trip.
 */
package seltato;

import java.util.Optional;

import welroren.secpki.bo.PFViewSettings;

public class PortfolioViewSettingsMapper {
    public static PortfolioViewOptions toPortfolioViewOptions(PFViewSettings settings) {
        // The empty-string filter means getTitle and getDetails are present only when they hold at
        // least one character.
        return new PortfolioViewOptions(
                settings.getId(),
                settings.getPortfolioId(),
                settings.getModifiedDate(),
                settings.getViewType(),
                settings.getAccessible(),
                Optional.ofNullable(settings.getTitle()).filter(t -> !t.isEmpty()),
                Optional.ofNullable(settings.getDetails()).filter(d -> !d.isEmpty()),
                settings.getGeneralInfo(),
                settings.getSignatories(),
                settings.isExportable(),
                settings.getDownloadDocument(),
                settings.getSharePortfolioView()
        );
    }

    /**
     * The settings type and name are always "TEMPLATE", the name that findViewSettings looks for.
     * Flags are written as plain booleans, so null flags become false.
     */
    public static PFViewSettings toSettings(PortfolioViewOptions options) {
        PFViewSettings settings = new PFViewSettings();

        settings.setId(options.getSettingsId());
        settings.setPortfolioId(options.getPortfolioId());
        settings.setModifiedDate(options.getModifiedDate());
        // getPortfolio must not be null here, because its key is read directly.
        settings.setViewType(options.getPortfolio().getKey());
        settings.setSettingsType("TEMPLATE");
        settings.setSettingsName("TEMPLATE");
        settings.setAccessible(options.isAccessible());
        settings.setGeneralInfo(options.isGeneralInfo());
        settings.setSignatories(options.isSignatories());
        settings.setExportable(options.isExportable());
        settings.setDownloadDocument(options.isDownloadDocument());
        settings.setSharePortfolioView(options.isSharePortfolioView());
        settings.setTitle(options.getTitle().orElse(""));
        settings.setDetails(options.getDetails().orElse(""));

        return settings;
    }
}
