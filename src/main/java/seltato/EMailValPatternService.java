package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailValPattern;

/**
 * Same org-scoped insert, update and delete rules as EMailPatternService, plus the table of known
 * placeholder tags.
 */
public class EMailValPatternService extends BusinessLogic<EMailValPattern> {
	// known placeholder tags, each mapped to an empty value
	private static final Map<String, String> placeholders;

	static {
		// Keys are stored exactly as written, percent signs included, and every value starts
		// empty.
		Map<String, String> map = new HashMap<>();
		map.put("%ID_SERVER_URL%", "");
		map.put("%DASHBOARD_LOGIN_URL%", "");
		map.put("%ID_SERVER_SERVICE_NAME%", "");
		map.put("%SIGNATURE_PORTAL_SERVICE_NAME%", "");
		map.put("%ID_SERVER_SERVICE_LOGO%", "");
		map.put("%ID_SERVER_SUPPORT_WEBSITE_URL%", "");
		map.put("%ID_SERVER_SUPPORT_WEBSITE_NAME%", "");
		map.put("%ID_SERVER_SUPPORT_EMAIL_ADDRESS%", "");
		map.put("%ID_SERVER_SUPPORT_PHRASE%", "");
		map.put("%SECSIGNID%", "");
		map.put("%USER_NAME%", "");
		map.put("%USER_PASSWORD%", "");
		map.put("%FIRSTNAME%", "");
		map.put("%LASTNAME%", "");
		map.put("%EMAIL_ADDRESS%", "");
		map.put("%EMAIL_ADDRESS_URLENCODED%", "");
		map.put("%CONFIRMATION_LINK%", "");
		map.put("%EMAIL_CONFIRMATION_TICKET_TIMEOUT_STR%", "");
		map.put("%LOCK_TICKET_LINK%", "");
		map.put("%LOCK_TICKET_TIMEOUT_SECONDS%", "");
		map.put("%GENERATED_EPHEMERAL_RESTORATION_CODE%", "");
		map.put("%DAYS_TO_EXPIRY%", "");
		map.put("%RENEWAL_AUTH_CODE%", "");
		map.put("%SOFTKEY_DOWNLOAD_AUTH_CODE%", "");
		map.put("%VALID_NOT_AFTER%", "");
		map.put("%MOBILE_PHONE_NUMBER%", "");


		// WORKFLOW RELATED TAGS
		map.put("%WORKFLOW_NAME%", "");
		map.put("%WORKFLOW_ACTION%", "");
		// one time password
		map.put("%OTP%", "");
		map.put("%OTP_RETURN_URL%", "");
		map.put("%OTP_LINK%", "");
		// signup link for signature portal
		map.put("%SIGNUP_LINK%", "");
		// Surname of the subject
		map.put("%SUBJECT_SURNAME%", "");

		// initial password
		map.put("%INITIAL_PASSWORD%", "");

		// email address of an external recipient in an signature portal exchange process
		map.put("%SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS%", "");
		// signature URL for an external recipient in an signature portal exchange process
		map.put("%SIGNATURE_PORTAL_EXT_SIGNATURE_URL%", "");

		// Signature Portal WORKFLOW Tags
		// name of last signer in a signature workflow
		map.put("%WORKFLOW_PREV_SIGNER_NAME%", "");
		// firstname of last signer in a signature workflow
		map.put("%WORKFLOW_PREV_SIGNER_FIRSTNAME%", "");
		// lastname of last signer in a signature workflow
		map.put("%WORKFLOW_PREV_SIGNER_LASTNAME%", "");
		// SId of last signer in a signature workflow
		map.put("%WORKFLOW_PREV_SIGNER_SECSIGNID%", "");

		// name of next signer in a signature workflow
		map.put("%WORKFLOW_NEXT_SIGNER_NAME%", "");
		// firstname of next signer in a signature workflow
		map.put("%WORKFLOW_NEXT_SIGNER_FIRSTNAME%", "");
		// lastname of next signer in a signature workflow
		map.put("%WORKFLOW_NEXT_SIGNER_LASTNAME%", "");
		// SId of next signer in a signature workflow
		map.put("%WORKFLOW_NEXT_SIGNER_SECSIGNID%", "");

		// Names of all documents within a workflow
		map.put("%DOCUMENT_NAMES%", "");
		// Names of all invalidated documents within a workflow
		map.put("%INVALIDATED_DOCUMENT_NAMES%", "");
		// link for downloading workflow portfolio
		map.put("%DOWNLOAD_PORTFOLIO_LINK%", "");
		// lifetime of workflow portfolio download link
		map.put("%DOWNLOAD_PF_LINK_LIFE%", "");

		// EVENT TAGS
		// workflow approval
		map.put("%WORKFLOW_APPROVAL%", "");

		// General NOTE TAGS
		// portfolio note
		map.put("%PORTFOLIO_NOTE%", "");
		// workflow note
		map.put("%WORKFLOW_NOTE%", "");
		// Note for current signer
		map.put("%WORKFLOW_SIGNER_NOTE%", "");
		// Gets the full name of the current signer
		map.put("%WORKLOW_SIGNER_NAME%", "");
		// Gets the SecSign ID of the current signer
		map.put("%WORKLOW_SIGNER_SECSIGNID%", "");
		// Gets the title of the current signer
		map.put("%WORKLOW_SIGNER_TITLE%", "");
		// Gets the firstname of the current signer
		map.put("%WORKLOW_SIGNER_FIRSTNAME%", "");
		// Gets the lastname of the current signer
		map.put("%WORKLOW_SIGNER_LASTNAME%", "");
		//Gets the full name of the delegated signer
		map.put("%WORKFLOW_SIGNER_DELEGATED_NAME%", "");
		// Gets the full name of the starter
		map.put("%WORKFLOW_STARTER_NAME%", "");
		// Gets the email address of the starter
		map.put("%WORKFLOW_STARTER_MAIL%", "");

		map.put("%WORKFLOW_STARTER_FIRSTNAME%", "");
		map.put("%WORKFLOW_STARTER_LASTNAME%", "");
		map.put("%WORKFLOW_STARTER_SECSIGNID%", "");

		// Gets the start date as value
		map.put("%WORKFLOW_START_DATE%", "");
		map.put("%WORKFLOW_CREATE_DATE%", "");
		// Rejection date
		map.put("%WORKFLOW_REJECTION_DATE%", "");

		// Gets the document, portfolio or workflow reason
		map.put("%WORKFLOW_EMAIL_REASON%", "");
		map.put("%WORKFLOW_SIGNER_NAME_FOR_REASON%", "");


		//Tags for signature portal
		map.put("%SIGNATURE_PORTAL_DASHBOARD_URL%", "");
		map.put("%SIGNATURE_PORTAL_SIGNATURE_URL%", "");
		map.put("%SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL%", "");


		// Wrapped once as unmodifiable. getPlaceholders hands out this shared view, so a caller
		// that wants to fill in values must copy it first; put on the view throws
		// UnsupportedOperationException.
		placeholders = Collections.unmodifiableMap(map);
	}

	public static Map<String, String> getPlaceholders() {
		return placeholders;
	}

	public void insert(@NotNull EMailValPattern p_eMailValPattern, @NotNull Long p_orgID, Connection p_con)
			throws StatusException, SQLException, BoException {
		Objects.requireNonNull(p_eMailValPattern, "Cannot insert EMailValPattern. Given EMailValPattern must not be null.");
		Objects.requireNonNull(p_orgID, "Cannot insert EMailValPattern. Given orgID must not be null.");

		// getOrgId() must be non-null: a pattern without an org id throws NullPointerException
		// here, not StatusException.
		if (!p_eMailValPattern.getOrgId().equals(p_orgID)) {
			throw new StatusException("OrgID "
					+ p_eMailValPattern.getOrgId() + " of given EMailValPattern doesn't match currently active OrgID "
					+ p_orgID + ". Insert process aborted.");
		}

		EMailValPattern entity = new EMailValPattern();
		entity.setId(p_eMailValPattern.getId());
		entity.setOrgId(p_orgID);

		// Without an id there is nothing to collide with, so counting is skipped. The duplicate
		// check uses id and org together.
		long count = (p_eMailValPattern.getId() == null) ? 0L : countRows(entity, p_con);

		if (count > 0) {
			throw new StatusException("Cannot insert EMailValPattern. EMailValPattern with ID "
					+ p_eMailValPattern.getId() + " and orgID " + p_orgID + " already exists.");
		} else {
			if (p_eMailValPattern.getId() == null) {
				upsertBo(p_eMailValPattern, p_con);
			} else {
				insertNewBo(p_eMailValPattern, p_con);
			}
		}
	}

	public void update(@NotNull EMailValPattern p_eMailValPattern, @NotNull Long p_orgID, Connection p_con)
			throws StatusException, SQLException, BoException {
		Objects.requireNonNull(p_eMailValPattern, "Cannot update EMailValPattern. Given EMailValPattern must not be null.");
		Objects.requireNonNull(p_orgID, "Cannot update EMailValPattern. Given orgID must not be null.");

		if (!p_eMailValPattern.getOrgId().equals(p_orgID)) {
			throw new StatusException("OrgID "
					+ p_eMailValPattern.getOrgId() + " of given EMailValPattern doesn't match currently active OrgID "
					+ p_orgID + ". Update process aborted.");
		}

		EMailValPattern entity = new EMailValPattern();
		entity.setId(p_eMailValPattern.getId());
		entity.setOrgId(p_orgID);

		// A null id counts as zero matches and ends in the "not found" StatusException.
		long count = (p_eMailValPattern.getId() == null) ? 0L : countRows(entity, p_con);

		if (count == 0) {
			throw new StatusException("Cannot update EMailValPattern. No EMailValPattern with ID "
					+ p_eMailValPattern.getId() + " found for org with ID " + p_orgID + ".");
		} else {
			// This class does not override replaceBo, so unlike EMailPatternService the first
			// argument is not flagged modified before the call.
			this.replaceBo(p_eMailValPattern, entity, p_con);
		}
	}

	public void delete(@NotNull Long p_patternID, @NotNull Long p_orgID, Connection p_con)
			throws StatusException, SQLException {
		Objects.requireNonNull(p_patternID, "Cannot delete EMailValPattern. Given patternID must not be null.");
		Objects.requireNonNull(p_orgID, "Cannot delete EMailValPattern. Given orgID must not be null.");

		EMailValPattern entity = new EMailValPattern();
		entity.setId(p_patternID);
		entity.setOrgId(p_orgID);

		// Counting with id and org together means an id that belongs to another org is reported as
		// not found and is not deleted.
		long count = countRows(entity, p_con);

		if (count == 0) {
			throw new StatusException("Cannot delete EMailValPattern. No EMailValPattern with ID "
					+ p_patternID + " found for org with ID " + p_orgID + ".");
		}

		deleteBo(entity, p_con);
	}
	
	/**
	 * Returns every pattern of the org with no further filter.
	 */
	public List<EMailValPattern> listByOrg(@NotNull Long orgID, Connection conn)
			throws SQLException {
		Objects.requireNonNull(orgID, "Cannot get EMailValPatterns. Given orgID must not be null.");
		
		EMailValPattern bo = new EMailValPattern();
		bo.setOrgId(orgID);
		return findByExample(bo, conn);
	}
	
	public EMailValPatternService(AppContext p_oAppContext, SecAppServerThread p_oCallingThread) {
        super(p_oAppContext, p_oCallingThread);
    }


	@Override
	protected EMailValPattern newBo() {
		return new EMailValPattern();
	}
}
