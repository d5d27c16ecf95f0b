package seltato;

import java.sql.SQLException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/**
 * The services of the current request under the names the signature portal pages use: presets,
 * workflow configuration, the preset rights of the session user, portfolio steps, portfolios and
 * the data a resubmitted portfolio starts from. Each view reaches the request-scoped service
 * through {@link SecPkiSessionRegistry}. The signer application registers its authentication
 * session here as well.
 */
public final class SessionRegistry {

	/**
	 * Created eagerly. It holds no state of its own; every view reads the registry when it is
	 * called.
	 */
	private static final SessionRegistry INSTANCE = new SessionRegistry();

	/** The client application (signer or authentication session), once it has started. */
	private static volatile BaseApplication authenticationSession;

	private SessionRegistry() {
	}

	public static SessionRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Registers the client application (signer or authentication session), replacing an earlier one.
	 */
	public static void register(@NotNull BaseApplication session) {
		// Volatile, so a registration is seen on all threads; the last call to register wins.
		authenticationSession = session;
	}

	/**
	 * @return the client application registered last, null before one has started
	 */
	public static BaseApplication getApplication() {
		return authenticationSession;
	}

	public PresetView getPresetDao() {
		// A new view on each call. Views keep no fields, so each method reads the registry at the
		// moment it runs.
		return new PresetView();
	}

	public ConfView getConfDao() {
		return new ConfView();
	}

	public PresetRightsView getUsergroupDao() {
		return new PresetRightsView();
	}

	public StepView getStepDao() {
		return new StepView();
	}

	public PortfolioView getPortfolioRepository() {
		return new PortfolioView();
	}

	public ResubmissionView getResubmissionService() {
		return new ResubmissionView();
	}

	/**
	 * Looked up on every call and never cached, so each view uses the registry that is current at
	 * that moment.
	 */
	private static SecPkiSessionRegistry registry() {
		return SecPkiSessionRegistry.getInstance();
	}

	/** Workflow presets of an organisation. */
	public static final class PresetView {
		public WorkflowPreset findPreset(Long presetId, Long orgId) throws StatusException, SQLException, ErrorCodeException {
			return registry().getWorkflowPresetService().findPresetById(presetId, orgId);
		}
	}

	/** The workflow configuration of an organisation. */
	public static final class ConfView {
		public WorkflowConf loadConf(Long orgId) throws ErrorCodeException {
			return registry().getWorkflowConfigService().getWorkflowConfig(orgId);
		}
	}

	/** Whether the session user may use a preset through the user groups it is mapped to. */
	public static final class PresetRightsView {
		public boolean isAllowedForUser(Long presetId) throws StatusException, SQLException, ErrorCodeException {
			// The answer depends on the session user of the current request, so the same preset
			// can be allowed in one session and refused in another.
			return registry().getSessionWorkflowPresetService().isPresetAllowed(presetId);
		}
	}

	/** The steps of portfolios. */
	public static final class StepView {
		/**
		 * The current step of the user in the portfolio, or null (an error with errorIfNotFound).
		 */
		public WorkflPfStep findStep(WorkflPortfolio portfolio, Long userId, boolean errorIfNotFound)
				throws SQLException, ErrorCodeException, StatusException {
			// With errorIfNotFound false, a missing step gives null, and callers must check for
			// it.
			return registry().getWorkflPortfolioStepService().findStep(portfolio, userId, errorIfNotFound);
		}

		/**
		 * The step the user works on in the portfolio, made for the user where the portfolio has
		 * none yet.
		 */
		public WorkflPfStep createStep(WorkflPortfolio portfolio, Long userId, boolean locking)
				throws SQLException, ErrorCodeException, StatusException {
			return registry().getWorkflPortfolioStepService().createPortfolioStep(portfolio, userId, locking);
		}

		public WorkflPfStep findStepById(Long stepId) throws ErrorCodeException {
			return registry().getWorkflPortfolioStepService().loadPortfolioStep(stepId);
		}
	}

	/** Portfolios by id. */
	public static final class PortfolioView {
		public WorkflPortfolio findPortfolio(Long portfolioId) throws ErrorCodeException {
			return registry().getPortfolioService().findPortfolio(portfolioId);
		}
	}

	/** The data a portfolio resubmitted from a refused one starts from: its signers. */
	public static final class ResubmissionView {
		public Map<String, Object> buildMap(WorkflPortfolio portfolio, boolean summary) throws StatusException, SQLException, ErrorCodeException {
			return registry().getPortfolioSignerService().getSignerSummary(portfolio, summary);
		}
	}
}
