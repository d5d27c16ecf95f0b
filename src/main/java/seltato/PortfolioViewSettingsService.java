/*
 * Reads and writes portfolio view settings for an organization and view type through the base
 * class's query-by-example calls. findViewSettings builds a PFViewSettings example and maps the
 * first hit to PortfolioViewOptions. getOrCreateViewSettings reuses that lookup and, on a miss,
 * stores a default built only from the org id and view type. Every method works on the caller's
 * connection, and none of them commits.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.PFViewSettings;

public class PortfolioViewSettingsService extends BusinessLogic<PFViewSettings> {


    public PortfolioViewSettingsService(AppContext context, SecAppServerThread session) {
        super(context, session);
    }


    @Override
    protected PFViewSettings newBo() {
        return new PFViewSettings();
    }


    /**
     * Matches on the view type key, the settings name TEMPLATE and the org id placed in the
     * portfolio id field. When several rows match, only the first in result order is returned, and
     * no match gives an empty Optional.
     */
    public Optional<PortfolioViewOptions> findViewSettings(@NotNull QrViewType viewType, @NotNull Long orgId, @NotNull Connection connection) throws SQLException {
        Objects.requireNonNull(orgId, "OrgId is required and cannot be null.");
        Objects.requireNonNull(viewType, "PortfolioSettingViewType is required and cannot be null.");
        var template = new PFViewSettings();
        template.setViewType(viewType.getKey());
        template.setSettingsName("TEMPLATE");
        template.setPortfolioId(orgId);

        return this.findByExample(template, connection).stream().findFirst()
            .map(PortfolioViewSettingsMapper::toPortfolioViewOptions);
    }

    public PortfolioViewOptions getOrCreateViewSettings(@NotNull QrViewType viewType, @NotNull Long orgId, @NotNull Connection connection) throws SQLException, BoException, StatusException {
        Objects.requireNonNull(orgId, "OrgId is required and cannot be null.");
        Objects.requireNonNull(viewType, "PortfolioSettingViewType is required and cannot be null.");

        var optionalSettings = this.findViewSettings(viewType, orgId, connection);

        if(optionalSettings.isPresent()){
            return optionalSettings.get();
        }else{
            var settings = PortfolioViewSettingsMapper.toSettings(
                    new PortfolioViewOptions(orgId, viewType));
            // The default is stored on the caller's connection before it is mapped back and
            // returned, and this method does not commit it.
            this.upsertBo(settings, connection);
            return PortfolioViewSettingsMapper.toPortfolioViewOptions(settings);
        }
    }


    public void saveViewSettings(@NotNull PortfolioViewOptions viewSettingsConfig, @NotNull Connection connection) throws LookupException, SQLException, StatusException {

        Objects.requireNonNull(viewSettingsConfig, "ViewSettingsConfig is required and cannot be null.");
        Objects.requireNonNull(viewSettingsConfig.getPortfolioId(), "OrgId is required and cannot be null.");

        // Uses insertBo, unlike the upsertBo in getOrCreateViewSettings. Only the config and its
        // portfolio id are checked for null before mapping.
        this.insertBo(PortfolioViewSettingsMapper.toSettings(viewSettingsConfig), connection);

        Logger.logInfo("Successfully updated PortfolioViewSettings " + viewSettingsConfig);
    }

}
