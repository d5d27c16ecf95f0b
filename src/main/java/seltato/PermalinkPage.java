/*
 * Serves a workflow template reached by its permalink, provided the organisation has permalinks
 * turned on. loadPageData creates an external session when there is none or when the current one
 * is external. It then redirects a permalink session to the public signature page under the new
 * secret, or marks the page as internal for a ServerSession2. process handles the form actions:
 * CreateOtp and VerifyOtp mail and check a one-time code. StartWorkflow checks that code for
 * external users, builds the signer's request, creates and starts a portfolio from the template,
 * and returns its status.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowTemplate;

public class PermalinkPage extends SignaturePortalBasePage {

	@Override
	protected Set<Integer> getSupportedIds() {
		return supportedIds;
	}

	@Override
	protected void loadPageData( final AppContext appContext, final Connection connection )
			throws SQLException, StatusException, ErrorCodeException {
		
		// the permalink feature must be active
		if ( ! SecPkiSessionRegistry.getInstance().getWorkflowConfigService().getConfig( getRequestOrgId() ).isPermalinkActive() ) {
			throw new ErrorCodeException( "Permalink feature needs to be active to start permalink templates", 403 );
		}

		// A new secret is generated on each load but is used only when a session is created here.
		// It is also the path segment of the redirect below, so both must come from this one
		// value.
		final String externalSessionSecret = "V5_" + PortalExternalSession2.generateSecret();
		// An existing external session is replaced by a fresh one, while an internal session is
		// kept; the session is registered for the request only when one exists.
		if ( session == null || AbstractServerSession.isExternalSession(session) ) {
			session = createExternalSession( null, externalSessionSecret, 24, true );
		}
		
		if (session != null) {
			SecPkiSessionRegistry.getInstance().registerRequestScoped(AbstractServerSession.class, session);
		}

		// The template is looked up by the permalink path parameter; its ID is used only for a
		// permalink session.
		final String paramPermalink = getPathParam("SPPermalink");
		final WorkflowTemplate workflowTemplate =
				BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class).findByPermalink(paramPermalink, connection);
		// A permalink session gets the template ID and a 303 redirect to the public signature page
		// at /<secret>, carrying the session cookie. An internal ServerSession2 stays on this
		// page, with internal and permalink set in the page data.
		if (session instanceof PermalinkSession) {
			final PermalinkSession session = (PermalinkSession) this.session;
			session.setTemplateId( workflowTemplate.getId() );

			final String location = getPageUrl( PublicSignaturePage.class ) + "/" + externalSessionSecret;
			sendRedirect( location, 303, Arrays.asList( session.createCookie() ) );
			
		} else if (session instanceof ServerSession2) {
			resultMap.put( "internal", Boolean.TRUE );
			resultMap.put( "permalink", paramPermalink );
			
		} else {
			// Any other session type fails with status 400.
			throw new ErrorCodeException(
					"Session type unsupported for permalink template: " + session.getClass().getSimpleName(),
					400 );
		}
	}
	
	@Override
	protected void process( final AppContext appContext, final Connection connection ) throws ErrorCodeException {
		final WorkflowConf workflowConf;
		// The flag is checked again for each action. A failing config lookup is wrapped with
		// status 500, and a disabled feature gives 403.
		try {
			workflowConf = SecPkiSessionRegistry.getInstance().getWorkflowConfigService().getConfig( getRequestOrgId() );
		} catch ( SQLException | StatusException | ErrorCodeException e1 ) {
			throw new ErrorCodeException( "Error using workfow config service", 500, e1 );
		}
		
		if ( ! workflowConf.isPermalinkActive() ) {
			throw new ErrorCodeException( "Permalink feature needs to be active to start permalink templates", 403 );
		}

		if ( hasAction( "StartWorkflow" ) ) {
			final String paramPermalink = getPathParam("SPPermalink");
			final WorkflowTemplate workflowTemplate = BusinessLogicRegistry
					.getInstance(WorkflowTemplateDao.class)
					.findByPermalink(paramPermalink, connection);
			
			// Without a session, an external session with a generated secret is created before
			// starting.
			if (session == null) {
				// Unlike loadPageData, this keeps an existing external session and only creates
				// one when none exists; the cast expects the result to be a
				// PortalExternalSession2.
				session = (PortalExternalSession2) createExternalSession( null, "V5_" + PortalExternalSession2.generateSecret(), 6, true );
			}
			
			try {
				final Request request;
				if (AbstractServerSession.isExternalSession(session)) {
					// External users submit the permalinkform fields. The mail OTP entered there
					// is checked first; an invalid or expired code only sets errormsg and returns,
					// so no portfolio is created.
					final Map fields = MapValues.getMapByKeys( getRequestData(), "permalinkform" );
					final String emailAddress = MapValues.getString(fields, "email" );
					final String smsOtp = MapValues.getString(fields, "code" );
					final OtpMailAuth.OtpMailResult verifyResult = OtpMailAuth.verifyOtp(emailAddress, smsOtp, getAccountService(), getRequestOrgId(), appContext, connection);
					if ( !verifyResult.getApproved() ) {
						resultMap.put( "errormsg", "The Mail OTP code is not valid or expired" );
						return;
					}
					
					// The session's secret payload is passed into the request as its code.
					final String secsigncode = ( (PortalExternalSession2) session ).getSecretPayload();
					
					final String mobilephonenrcountrycode = MapValues.getString(fields, "mobilephonenrcountrycode");
					final ChangeLine phone = PhoneNumberFormatter.parseWithCountryCode(MapValues.getString(fields, "mobilephonenr"), mobilephonenrcountrycode);
					
					// Aliases: each certificate property named here is read from the listed form
					// field, e.g. emailAddress from email.
					final Map<String, List<String>> mapping = new HashMap<>();
					mapping.put( "emailAddress", Arrays.asList( "email" ) );
					mapping.put( "mobilPhoneNr", Arrays.asList( "mobilephonenofull" ) );
					mapping.put( "mailSalutation", Arrays.asList( "salutation" ) );
					mapping.put( "companyName", Arrays.asList( "company" ) );
					mapping.put( "zipCode", Arrays.asList( "zip" ) );
					
					// Two derived values are added to the form fields before the copy: the
					// verified flag, which is true at this point, and the phone number formatted
					// with its label, or null when it could not be parsed.
					fields.put( "emailAddressVerifd", verifyResult.getApproved() );
					fields.put( "mobilephonenofull", phone != null ? phone.formatWithLabel() : null );
					
					final Certificate certificate = TransferObject.fromMapWithAliases( fields, new Certificate(), mapping );

					// store the certificate data for the tenant of the permalink
					final TenantIdTO tenantId = SecPkiSessionRegistry.getInstance().getTenantService().findTenant(paramPermalink, workflowTemplate.getOrgId());
					SecPkiSessionRegistry.getInstance().getCertificateStore()
							.store(tenantId.getTenantId(), certificate);
					request = new Request( certificate, secsigncode );
					// A permalink session also holds the request.
					if ( session instanceof PermalinkSession ) {
						( (PermalinkSession) session ).setRequest( request );
					}
				} else {
					request = new Request( getSessionData() );
				}

				// The same two service names are passed to the start and to the status load.
				final List<String> fastNames = Arrays.asList(
						"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow",
						"welroren.secsignid.rest.signatureportal.v1.SPPortfolioStatus.getPortfolioStatus" );
				final Long portfolioId = startPermalinkWorkflow(workflowTemplate.getId(), request, fastNames, appContext, connection);
				// resultMap is replaced by a copy of the portfolio details, so any page data set
				// earlier is dropped.
				resultMap = loadPortfolioStatus(portfolioId, fastNames, appContext, connection);
				
				// A done request binds the signer to the session, and the cast expects an external
				// session; otherwise done is set in the result.
				if (request.isDone()) {
					((PortalExternalSession2) session).bindSigner(appContext, connection);
					
				} else {
					resultMap.put("done", true);
				}

				// After the start, an event of type 50 is logged against the portfolio's current
				// step, with the portfolio loaded again.
				final PortfolioEvent2 event = PortfolioEvent2.ofType(50);
				final WorkflPortfolio portfolio = loadPortfolio( portfolioId, appContext, connection );
				logPortfolioEvent( portfolio, loadStep( portfolio.getCurrentStepId(), appContext, connection ), event );
				
			} catch ( SQLException | StatusException e ) {
				// Database and status failures from any step of the start are wrapped into one
				// ErrorCodeException.
				throw new ErrorCodeException( "Error while loading Permalink page. Reason: " + e.getLocalizedMessage(), e );
			}
			
		} else if (hasAction("CreateOtp")) {
			final String emailaddress = getStringParam( "emailaddress" );
			// CreateOtp only mails a code and returns no data; VerifyOtp reports valid and, as
			// exists, whether a code had been sent.
			OtpMailAuth.sendOtpMail(emailaddress, getAccountService(), getRequestOrgId(), appContext, connection);
			
		} else if (hasAction("VerifyOtp")) {
			final String code = getStringParam( "otp" );
			final String emailaddress = getStringParam("emailaddress");
			final OtpMailAuth.OtpMailResult result = OtpMailAuth.verifyOtp(emailaddress, code, getAccountService(), getRequestOrgId(), appContext, connection);
			resultMap.put( "valid", result.getApproved() );
			resultMap.put( "exists", result.getOtpSent() );
			
		} else {
			throw unknownAction();
		}
	}

	/**
	 * Runs in order: create an instance of the template, attach the signer's request through
	 * updateWorkflowPortfolio, then start it. Returns the new portfolio ID, which process uses for
	 * the status and the event log.
	 */
	private final Long startPermalinkWorkflow(
			final Long workflowTemplateId,
			final Request requestPayload,
			final List<String> fastResponseServices,
			final AppContext appContext, final Connection connection ) throws SQLException, ErrorCodeException, StatusException {

		final Long portfolioId = createWorkflowInstance(
				workflowTemplateId,
				null,
				null,
				null,
				false,
				appContext, connection);

		updateWorkflowPortfolio(workflowTemplateId, portfolioId, null, null, requestPayload, appContext, connection);
		startPortfolio( portfolioId, Collections.<String> emptyList(), fastResponseServices, appContext, connection);
		return portfolioId;
	}
	
	/** What the request of an internal user carries: the ID of the session user. */
	private Long getSessionData() {
		return getSessionUserId();
	}

	/**
	 * Starts the portfolio: with its forms (none here) it is saved through the portfolio service,
	 * which sends it on to its first step.
	 */
	private void startPortfolio( final Long portfolioId, final List<String> forms, final List<String> services,
			final AppContext appContext, final Connection connection ) throws SQLException, ErrorCodeException, StatusException {
		final WorkflPortfolio portfolio = loadPortfolio( portfolioId, appContext, connection );
		SecPkiSessionRegistry.getInstance().getPortfolioService().savePortfolio( portfolio );
	}

	/** The status of the portfolio as the portfolio service gives its details. */
	private Map<String, Object> loadPortfolioStatus( final Long portfolioId, final List<String> services,
			final AppContext appContext, final Connection connection ) throws SQLException, ErrorCodeException, StatusException {
		// The result is copied into a mutable HashMap because process adds done to it.
		return new HashMap<>( SecPkiSessionRegistry.getInstance().getPortfolioService().getPortfolioDetails( portfolioId, null ) );
	}

	/** A permalink is opened by anyone who has it: the page makes the external session. */
	@Override
	public boolean isExternalPage() {
		return true;
	}

	@Override
	protected void deny(final AppContext appContext, final Connection connection) throws ErrorCodeException {
		// intentionally empty
	}
	
	@Override
	public StringBuilder getTemplateHtml() {
		// Fragments are appended after the config and licence templates, in list order.
		final ArrayList < String > frags = new ArrayList <>();
		frags.add( "signatureportal/signatureportal_signature_external_template_includes.html" );
		frags.add( "signatureportal/signatureportal_signature_external_template_processlist.html" );
		frags.add( "signatureportal/signatureportal_signature_external_permalink.html" );

		final StringBuilder htmlBuff = loadTemplate( "signatureportal/signatureportal_signature_spconfig.html" );
		htmlBuff.append( loadTemplate( "signatureportal/signatureportal_signature_licenceinfo.html" ) );
		for (String frag : frags) {
			if ( frag != null ) {
				htmlBuff.append( loadTemplate( frag ) );
			}
		}
		// Page data is inserted before the placeholders are replaced; the subtask list is a new,
		// empty one and the support info is blank.
		StringUtils.insertPageData( htmlBuff, toPageData( resultMap, pageOptions ) );
		final Map< String, String > placeholdersMap = new HashMap <>();

		final SubtaskList subtaskList = new SubtaskList();
		placeholdersMap.put( "%subtasklist%", subtaskList.toJson() );
		placeholdersMap.put( "%supportinfo%", "" );
		
		StringUtils.replacePlaceholders( htmlBuff, placeholdersMap, false );
		return htmlBuff;
	}

	@Override
	public HtmlTemplatePage getRenderer( final Connection connection ) {
		// Expects the base renderer to be an AdminDashboardPage, otherwise the cast throws; the
		// menu is turned off for permalink visitors.
		final AdminDashboardPage p = (AdminDashboardPage) super.getRenderer( connection );
		p.setMenuEnabled( false );
		return p;
	}
}
