/*
 * Produces a sample portfolio QR view whose sections are switched on or off by stored view
 * settings but whose contents are fixed placeholder data rather than a real portfolio.
 * buildExtraDetails is the only entry point that fills data; it calls buildPreviewItems, which
 * loads the settings for an organization and appends item maps to one list in a fixed order:
 * title, note, general info, signatories, actions, then login action. Each item is a map with a
 * "type" key plus its own fields, and the list is returned under "items". Titles, statuses and
 * signer texts come from theme message keys for the requested locale.
 */
package seltato;

import java.sql.Connection;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class PortfolioPreviewView extends DocumentView {

    /**
     * Marks this instance as the preview kind of the portfolio view type.
     */
    public PortfolioPreviewView() {
        this.viewType = DocumentViewType.PORTFOLIO_VIEW;
        this.viewKind = ViewVersion.PREVIEW;
    }

    /**
     * Returns an empty map, so the basic detail call yields no items for a preview.
     */
    @Override
    public Map<String, Object> buildDetails(OrgTheme theme, Locale locale, Long organizationId, AppContext appContext, SecAppServerThread secAppServerThread, Connection connection) {
        return new HashMap<>();
    }

    /**
     * Always passes true for the logged-in flag, so the internal QR settings decide which sections
     * appear.
     */
    @Override
    public Map<String, Object> buildExtraDetails(OrgTheme theme, Locale locale, Long organizationId, AppContext appContext, SecAppServerThread secAppServerThread, Connection connection) {
        return buildPreviewItems(theme, locale, organizationId, appContext, secAppServerThread, connection, true);
    }

    /**
     * Depends only on the login flag: logged-in callers get AVAILABLE, everyone else
     * REQUIRES_LOGIN; no settings are read.
     */
    @Override
    public ViewAvailability createDocument(boolean isLoggedIn, Connection connection) {
        if (isLoggedIn) {
            return ViewAvailability.AVAILABLE;
        }
        return ViewAvailability.REQUIRES_LOGIN;
    }

    /**
     * Returns a constant false whatever the connection holds.
     */
    @Override
    public boolean isAvailable(Connection connection){
        return false;
    }

    /**
     * Settings are looked up by organizationId here, unlike the real portfolio view, which keys
     * them by its own id. Any failure while loading settings or building items is rethrown as an
     * unchecked exception with the cause attached.
     */
    private Map<String, Object> buildPreviewItems(OrgTheme theme,Locale locale, Long organizationId, AppContext appContext, SecAppServerThread secAppServerThread, Connection connection, boolean isLoggedIn) {
        PortfolioViewSettingsService viewSettings = new PortfolioViewSettingsService(appContext, secAppServerThread);
        QRCodeViewService qrCodeViewService = new QRCodeViewService(appContext, secAppServerThread);

        try {
            // Chooses whose settings drive the output: internal settings when logged in, public
            // settings otherwise.
            QrViewType qrViewType = isLoggedIn ? QrViewType.QRCODE_INTERNAL_VIEW : QrViewType.QRCODE_PUBLIC_VIEW;

            PortfolioViewOptions portfolioViewSettingsConfig = viewSettings.getOrCreateViewSettings(qrViewType, organizationId, connection);

            Map<String, Object> qrCodeViewResponse = new HashMap<>();
            List<Map<String, Object>> qrCodeViewItems = new ArrayList<>();

            // The title is added first and unconditionally, so the list is never empty.
            addPreviewTitleItem(qrCodeViewItems, theme, locale);

            // A note item appears only when the settings carry a details text.
            if(portfolioViewSettingsConfig.getDetails().isPresent()){
                addNoteItem(qrCodeViewItems, portfolioViewSettingsConfig.getDetails().get());
            }

            if(portfolioViewSettingsConfig.isGeneralInfo()) {
                addPreviewInfoItem(qrCodeViewItems, theme, locale);
            }

            if(portfolioViewSettingsConfig.isSignatories()) {
                qrCodeViewItems.add(buildPreviewSignatories(theme, locale));
            }

            if(portfolioViewSettingsConfig.isExportable()) {
                addPreviewActionsItem(qrCodeViewItems, portfolioViewSettingsConfig);
            }

            // For anonymous callers a login action is offered only when the internal settings are
            // accessible, which needs a second settings lookup for the internal type.
            if(!isLoggedIn) {
                PortfolioViewOptions portfolioViewSettingsConfigInternal = viewSettings.getOrCreateViewSettings(QrViewType.QRCODE_INTERNAL_VIEW, organizationId, connection);
                if(portfolioViewSettingsConfigInternal.isAccessible()){
                    addLoginActionItem(qrCodeViewItems);
                }
            }
            qrCodeViewResponse.put("items", qrCodeViewItems);
            return qrCodeViewResponse;
        } catch (Exception e) {
            throw new RuntimeException("Error retrieving data for portfolio", e);
        }
    }

    private void addNoteItem(List<Map<String, Object>> items, String details) {
        Map<String, Object> noteItem = new HashMap<>();
        noteItem.put("type", "note");
        noteItem.put("note", details);
        items.add(noteItem);
    }

    private void addLoginActionItem(List<Map<String, Object>> items) {
        Map<String, Object> loginItem = new HashMap<>();
        loginItem.put("type", "login_action");
        items.add(loginItem);
    }

    private void addPreviewTitleItem(List<Map<String, Object>> items, OrgTheme theme, Locale locale) {
        Map<String, Object> titleItem = new HashMap<>();
        titleItem.put("type", "title");
        titleItem.put("title", theme.getTextForLocale("90002340", locale));
        items.add(titleItem);
    }

    /**
     * Fills the general info section with the themed title, a started date from
     * DateFormatting.daysFromNow(1), FINISHED as status and the current time as finished date.
     */
    private void addPreviewInfoItem(List<Map<String, Object>> items, OrgTheme theme, Locale locale) {
        Map<String, Object> infoItem = new HashMap<>();
        infoItem.put("type", "general_info");
        infoItem.put("title", theme.getTextForLocale("90002340", locale));
        infoItem.put("started_date", DateFormatting.formatLocalDateTime(DateFormatting.daysFromNow(1), locale));
        infoItem.put("status", PortfolioStepStatus.FINISHED.name());
        infoItem.put("status_translated", theme.getTextForLocale(PortfolioStepStatus.FINISHED.getCode(), locale));
        infoItem.put("finished_date", DateFormatting.formatLocalDateTime(new Date(), locale));
        items.add(infoItem);
    }

    /**
     * Each enabled action becomes one entry; the actions item is added only when at least one
     * entry exists, so with both flags off no actions section appears.
     */
    private void addPreviewActionsItem(List<Map<String, Object>> items, PortfolioViewOptions portfolioViewSettingsConfig) throws PortfolioException {
        List<Map<String, Object>> actions = new ArrayList<>();
        if(portfolioViewSettingsConfig.isDownloadDocument()){
            actions.add(createPreviewAction("download_portfolio", "link", getPreviewLink()));

        }
        if(portfolioViewSettingsConfig.isSharePortfolioView()){
            actions.add(createPreviewAction("share_link", null, null));
        }
        if (!actions.isEmpty()) {
            Map<String, Object> actionsItem = new HashMap<>();
            actionsItem.put("type", "actions");
            actionsItem.put("actions", actions);
            items.add(actionsItem);
        }
    }

    /**
     * Adds the extra key only when both key and value are non-null; for example
     * createPreviewAction("share_link", null, null) yields just {type=share_link}.
     */
    private Map<String, Object> createPreviewAction(String type, String key, Object value) {
        Map<String, Object> action = new HashMap<>();
        action.put("type", type);
        if (key != null && value != null) {
            action.put(key, value);
        }
        return action;
    }

    /**
     * Returns the fixed path "/" as the download link target.
     */
    private String getPreviewLink() throws PortfolioException {
        return "/";
    }

    /**
     * Builds a signatories section holding exactly one fabricated signer, converted to its
     * template map like real signers.
     */
    private Map<String, Object> buildPreviewSignatories(OrgTheme theme, Locale locale) {
        List<SignatoryStepView> signatoryStepViews = new ArrayList<>();
        // Signer name and secondary text come from theme keys, type is SignerType(3), status
        // PROCESSED, with a single listed key, the current instant and an empty second optional.
        SignatoryStepView mockSigner = new SignatoryStepView(
                theme.getTextForLocale("90002341", locale),
                new SignerType(3),
                SignerStatus2.PROCESSED,
                theme.getTextForLocale("90002342", locale),
                Collections.singletonList("70000235"),
                Optional.of(Instant.now()),
                Optional.empty()
        );
        signatoryStepViews.add(mockSigner);
        Map<String, Object> signatoriesItem = new HashMap<>();
        signatoriesItem.put("signatories", signatoryStepViews.stream().map(SignatoryStepView -> SignatoryStepView.toTemplateMap(theme, locale)).collect(Collectors.toList()));
        signatoriesItem.put("type", "signatories");
        return signatoriesItem;
    }

}
