/*
 * Immutable display options for one portfolio view: the accessible flag, an optional title and
 * details, and Boolean flags for which sections to show. getPortfolioViewItems turns the flags
 * into an ordered section list. hasChanges compares that list and the text against proposed
 * values, and withUpdates builds a new instance from those same values. withUpdates keeps the ids,
 * modified date, view type and exportable flag. The flags are nullable and are read as false when
 * null.
 */
package seltato;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public class PortfolioViewOptions {
    private final Long settingsId;
    private final Long portfolioId;
    private final Date modifiedDate;
    private final QrViewType portfolio;
    private final Boolean accessible;
    private final Optional<String> title;
    private final Optional<String> details;
    private final Boolean generalInfo;
    private final Boolean signatories;
    private final Boolean exportable;
    private final Boolean downloadDocument;
    private final Boolean sharePortfolioView;

    /**
     * Starts with no settings id or modified date, every flag false, and an empty title and
     * details.
     */
    public PortfolioViewOptions(Long portfolioId, QrViewType view) {
        this.settingsId = null;
        this.modifiedDate = null;
        this.portfolioId = portfolioId;
        this.portfolio = view;
        this.accessible = Boolean.FALSE;
        this.generalInfo = Boolean.FALSE;
        this.signatories = Boolean.FALSE;
        this.downloadDocument = Boolean.FALSE;
        this.exportable = Boolean.FALSE;
        this.sharePortfolioView = Boolean.FALSE;
        this.details = Optional.empty();
        this.title = Optional.empty();
    }

    /**
     * Stores every argument as given, including null flags, which the is* getters later read as
     * false.
     */
    public PortfolioViewOptions(Long settingsId, Long portfolioId, Date modifiedDate, QrViewType portfolio, Boolean accessible, Optional<String> title, Optional<String> details, Boolean generalInfo, Boolean signatories, Boolean exportable, Boolean downloadDocument, Boolean sharePortfolioView) {
        this.settingsId = settingsId;
        this.portfolioId = portfolioId;
        this.modifiedDate = modifiedDate;
        this.portfolio = portfolio;
        this.accessible = accessible;
        this.generalInfo = generalInfo;
        this.signatories = signatories;
        this.exportable = exportable;
        this.downloadDocument = downloadDocument;
        this.sharePortfolioView = sharePortfolioView;
        this.details = details;
        this.title = title;
    }

    public QrViewType getPortfolio() {
        return portfolio;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    /**
     * Null and FALSE both count as not accessible.
     */
    public boolean isAccessible() {
        return Boolean.TRUE.equals(accessible);
    }

    public Optional<String> getTitle() {
        return title;
    }

    public Optional<String> getDetails() {
        return details;
    }

    public boolean isGeneralInfo() {
        return Boolean.TRUE.equals(generalInfo);
    }

    public boolean isSignatories() {
        return Boolean.TRUE.equals(signatories);
    }

    public boolean isExportable() {
        return Boolean.TRUE.equals(exportable);
    }

    public boolean isDownloadDocument() {
        return Boolean.TRUE.equals(downloadDocument);
    }

    public boolean isSharePortfolioView() {
        return Boolean.TRUE.equals(sharePortfolioView);
    }

    public Long getSettingsId() {
        return settingsId;
    }

    public Long getPortfolioId() {
        return portfolioId;
    }

    /**
     * Reads the flags through the is* getters, so a null flag counts as false. Sections always
     * appear in this fixed order, and exportable is not a section.
     */
    public List<PortfolioSection> getPortfolioViewItems() {
        List<PortfolioSection> viewItems = new ArrayList<>();

        if (isGeneralInfo()) {
            viewItems.add(PortfolioSection.GENERAL_INFO);
        }
        if (isSignatories()) {
            viewItems.add(PortfolioSection.SIGNATORIES);
        }
        if (isDownloadDocument()) {
            viewItems.add(PortfolioSection.DOWNLOAD_DOCUMENT);
        }
        if (isSharePortfolioView()) {
            viewItems.add(PortfolioSection.SHARE_PORTFOLIO_VIEW);
        }

        return viewItems;
    }

    /**
     * Compares the proposed sections with the fixed-order list, and the comparison is
     * order-sensitive: stored [GENERAL_INFO, SIGNATORIES] against proposed [SIGNATORIES,
     * GENERAL_INFO] reports a change.
     */
    public boolean hasChanges(boolean ot, List<PortfolioSection> ts, Optional<String> ot1, Optional<String> ot2) {
        List<PortfolioSection> viewItems = this.getPortfolioViewItems();

        return ot != this.accessible || !viewItems.equals(ts) || !title.equals(ot1) || !details.equals(ot2);
    }

    /**
     * Each section flag becomes true exactly when its section is in ts, so the order and
     * duplicates in ts do not matter; for example, [SIGNATORIES] sets only signatories and keeps
     * exportable as before.
     */
    public PortfolioViewOptions withUpdates(boolean ot, List<PortfolioSection> ts, Optional<String> ot1, Optional<String> ot2) {
        Boolean _generalInfo = ts.contains(PortfolioSection.GENERAL_INFO);
        Boolean _signatories = ts.contains(PortfolioSection.SIGNATORIES);
        Boolean _downloadDocument = ts.contains(PortfolioSection.DOWNLOAD_DOCUMENT);
        Boolean _sharePortfolioView = ts.contains(PortfolioSection.SHARE_PORTFOLIO_VIEW);

        return new PortfolioViewOptions(settingsId, portfolioId, modifiedDate, portfolio, ot, ot1, ot2, _generalInfo, _signatories, exportable, _downloadDocument, _sharePortfolioView);
    }

}
