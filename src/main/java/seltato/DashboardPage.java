package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Dashboard start page of the signature portal with the views for
 * signer, creator, templates, trash and unstarted portfolios.
 */
public class DashboardPage extends SignaturePortalBasePage {

	/**
	 * Path of this page under the signature portal REST UI.
	 */
	public static String dashboardPath = "/rest/signatureportal/v1/ui/Dashboard";
	
	@Override
	protected void loadPageData( final AppContext appContext, final Connection connection )
			throws SQLException, StatusException, ErrorCodeException {
		loadDashboardData( resultMap, appContext, connection );
	}

	/**
	 * Puts the data of the dashboard into the given map: the keys of the session and the feature flags.
	 */
	protected void loadDashboardData( final Map<String, Object> output, final AppContext appContext, final Connection connection ) {
		putSessionAttributes( output, appContext, connection );
		putFeatureFlags( output, appContext, accessChecker, connection );
	}

	/**
	 * The first matching view action picks the template. Without one, the general dashboard
	 * template is rendered.
	 */
	@Override
	public StringBuilder getTemplateHtml() {
		String dashboardFile = "signatureportal/signatureportal_dashboard.html";
		// select submenu item - or not
		if ( hasAction( "Signer" ) ) {
			dashboardFile = "signatureportal/signatureportal_dashboard_signer.html";
		} else if ( hasAction( "Creator" ) ) {
			dashboardFile = "signatureportal/signatureportal_dashboard_creator.html";
		} else if ( hasAction( "Templates" ) ) {
			dashboardFile = "signatureportal/signatureportal_dashboard_templates.html";
		} else if ( hasAction( "Trash" ) ) {
			dashboardFile = "signatureportal/signatureportal_dashboard_trash.html";
		} else if ( hasAction( "Unstarted" ) ) {
			dashboardFile = "signatureportal/signatureportal_dashboard_unstarted.html";
		}
		return buildHtml( dashboardFile );
	}
}
