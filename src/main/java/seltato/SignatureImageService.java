/*
 * Manages users' signature images (SigImg bos): listing, counting and deleting them through
 * template objects that carry only the filter fields, adding image or text signatures, and
 * converting one to a map. Every public lookup, add or delete rejects a null id with a
 * StatusException before any database call. checkMissingFixedSignatures reads the organization's
 * workflow settings and queries matching active users. For each user it checks a UserReminder
 * record, sends a reminder email and then records it, so per-user counts and dates limit how often
 * reminders go out.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.bo.OrgSchedule;
import welroren.bo.SigImg;
import welroren.user.bo.ActiveUser;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserReminder;
import welroren.workflow.bo.WorkflowConf;

public class SignatureImageService extends BusinessLogic<SigImg>
{
	public SignatureImageService(AppContext context, SecAppServerThread session)
	{
		super(context, session);
	}

	@Override
	protected SigImg newBo()
	{
		return new SigImg();
	}

	/**
	 * The template sets only the user id, so the result contains all of that user's images of
	 * every type.
	 */
	public List<SigImg> listByUser (Long userId, Connection conn) throws StatusException, SQLException
	{
		if (userId == null) throw new StatusException("Cannot get signature images for user. UserIdId is null.");
		
		final SigImg sigImg4Qbe = new SigImg();
		sigImg4Qbe.setUserIdId(userId);
		return findByExample(sigImg4Qbe, conn);
	}
	
	public List<SigImg> listByUserAndType (Long userId, Integer sigImgTypeId, Connection conn) throws StatusException, SQLException
	{
		if (userId == null) throw new StatusException("Cannot get signature images for user of type. UserIdId is null.");
		if (sigImgTypeId == null) throw new StatusException("Cannot get signature images for user of type. SigImgTypeId is null.");
		
		final SigImg sigImg4Qbe = new SigImg();
		sigImg4Qbe.setUserIdId(userId);
		sigImg4Qbe.setSigImgTypeId(sigImgTypeId);
		return findByExample(sigImg4Qbe, conn);
	}
	
	/**
	 * Checks if a user has a set fixed signature image
	 */
	public boolean hasFixedSignature (Long userId, Connection conn) throws StatusException, SQLException
	{
		if (userId == null) throw new StatusException("Cannot check if the user has a set fixed signature image. UserIdId is null.");
		
		final SigImg sigImg4Qbe = new SigImg();
		sigImg4Qbe.setUserIdId(userId);
		sigImg4Qbe.setFixed(true);
		// Counts rows that match both user and fixed flag; any count above zero, even duplicates,
		// means true.
		return countRows(sigImg4Qbe, conn) > 0;
	}
	
	/**
	 * Finds the newest image by the image type of user
	 */
	public SigImg findNewestByUser (Long userId, Connection conn) throws StatusException, SQLException
	{
		if (userId == null) throw new StatusException("Cannot get newest signature image for user. UserIdId is null.");

		final SigImg sigImg4Qbe = new SigImg();
		sigImg4Qbe.setUserIdId(userId);
		sigImg4Qbe.setSigImgTypeId(1);	// image signature
		// With newest first, element 0 is the latest image signature. An empty result yields null
		// rather than an exception.
		sigImg4Qbe.setOrderBy("dateCreated DESC");	// newest first
		final List<SigImg> resultList = findByExample(sigImg4Qbe, conn);
		if (resultList.isEmpty()) return null;
		return resultList.get(0);
	}
	
	public SigImg findSigImgById (Long signImageId, Connection conn) throws StatusException, SQLException
	{
		if ( signImageId == null ) 
			throw new StatusException( "Cannot get signature image. SigImgId is null." );
		
		// No null check on the result: whatever findById returns for an unknown id is passed on.
		return findById(signImageId, conn );
	}
	
	public void deleteById (Long signImageId, Connection conn) throws StatusException, SQLException
	{
		if ( signImageId == null ) 
			throw new StatusException( "Cannot delete signature image. SigImgId is null." );
		
		// The template carries only the id, so the delete matches on id alone.
		final SigImg signImage = new SigImg();
		signImage.setId(signImageId); 
		final long deletedRows = deleteBoCount(signImage, conn);
		if ( deletedRows == 0 ) throw new StatusException( "Signature image with ID '" + signImageId + "' not found." );
		// Both checks run after deleteBoCount has already executed on conn, so they report an
		// unexpected count rather than prevent the delete.
		if ( deletedRows > 1 ) throw new StatusException( "Deleted " + deletedRows + " signature images with ID '" + signImageId + "'. Must be exactly 1!" );
	}
		
	public long deleteByUser (Long userId, Connection conn) throws StatusException, SQLException
	{
		if ( userId == null ) throw new StatusException( "Cannot delete signature images of a user. UserIdId is null." );
		
		final SigImg sigImg4Del = new SigImg();
		sigImg4Del.setUserIdId(userId);
		// Zero deletions is not an error here; the count is logged and returned.
		long deleted = deleteBoCount(sigImg4Del, conn);
		Logger.logVerbose("Deleted " + deleted + " signature images of user with ID '" + userId + "'.");
		return deleted;
	}
	
	public void deleteByUserAndType (Long userId, Integer sigImgTypeId, Connection conn) throws StatusException, SQLException
	{
		if ( userId == null ) throw new StatusException( "Cannot delete signature images of a user with a certain type. UserIdId is null." );
		if ( sigImgTypeId == null ) throw new StatusException( "Cannot delete signature images of a user with a certain type. SigImgTypeId is null." );
		
		final SigImg sigImg4Del = new SigImg();
		sigImg4Del.setUserIdId(userId);
		sigImg4Del.setSigImgTypeId(sigImgTypeId);
		// Unlike deleteByUser, the count is only logged, not returned.
		long deleted = deleteBoCount(sigImg4Del, conn);
		Logger.logVerbose("Deleted " + deleted + " signature images with type '" + sigImgTypeId + "' of user with ID '" + userId + "'.");
	}

	/**
	 * @return the added SigImg bo
	 */
	public SigImg addSignature (Long userId, byte[] sigImg, Long modifiedBy, Connection conn) throws StatusException, SQLException
	{
		// Uses type 1, which isImageType accepts, with no text and not fixed, so sigImg must be
		// non-null or the validation below throws.
		return addSignature(userId, sigImg, null, 1, false, modifiedBy, conn);
	}
	
	/**
	 * @return the added SigImg bo
	 */
	public SigImg addSignature (Long userId, byte[] sigImg, String text, int sigImgTypeId, boolean fixed, Long modifiedBy, Connection conn) throws StatusException, SQLException
	{
		if ( userId == null ) throw new StatusException( "Cannot add signature for user. Useridid is null." );
		// Types 1 and 3 need image bytes, and types 2 and 4 need non-blank text. Any other type id
		// passes both checks unvalidated.
		if ( SignatureImageTypeService.isImageType(sigImgTypeId) && sigImg == null ) throw new StatusException( "Cannot add signature for user. Signature image data is null." );
		if ( SignatureImageTypeService.isTextType(sigImgTypeId) && StringUtils.isBlank(text) ) throw new StatusException( "Cannot add signature for user. Signature text is null." );

		final SigImg signImage = new SigImg();
		signImage.setUserIdId(userId);
		signImage.setSigImgTypeId(sigImgTypeId);
		signImage.setDateCreated(new Date());
		signImage.setFixed(fixed);
		signImage.setModifiedBy(modifiedBy);
		// Only one payload is stored. For example, type 2 stores text and ignores sigImg. Any type
		// that isImageType rejects, including unknown ids, goes to the text branch.
		if ( SignatureImageTypeService.isImageType(sigImgTypeId) ) signImage.setSigImage(sigImg); else signImage.setSigImageText(text);
		try {
			upsertBo(signImage, conn);
		} catch (BoException e) {
			// Only BoException is wrapped; an SQLException from upsertBo passes through unchanged.
			throw new StatusException( "Cannot add signature image for user: " + e.getMessage(), e);
		}
		// Returns the same instance handed to upsertBo.
		return signImage;
	}
	
	/**
	 * Check if the automatic reminders for users who do not set a fixed signature image is enabled by the licence.
	 * 
	 * @return check result
	 */
	public boolean isReminderEnabled()
	{
		final boolean enabled = context.getLicence().isFixedSignatureImageReminder();
		// Logs on every call that finds the feature disabled, not just the first.
		if ( ! enabled ) Logger.logInfo( "Missing users fixed signature image reminder thread not started, because it is disabled in the licence." );
		return enabled;
	}
	
	/**
	 * Sends reminders to the users of the schedule's organization that have not set a fixed signature image.
	 */
	public void checkMissingFixedSignatures (OrgSchedule schedule, Connection conn) throws StatusException, SQLException, BoException
	{
		// The service's ErrorCodeException is turned into a StatusException that keeps the
		// original message and cause.
		final Long orgId = schedule.getOrgId();
		// Check if enabled
		WorkflowConf workflowConfig;
		try {
			workflowConfig = SecPkiSessionRegistry.getInstance().getWorkflowConfigService().getConfig(orgId);
		} catch (ErrorCodeException e) {
			throw new StatusException(e.getMessage(), e);
		}
		// Each guard below ends the run quietly with a verbose log instead of throwing. All four
		// conditions must pass before any user is queried.
		if ( workflowConfig == null ) {
			Logger.logVerbose( "Cannot check for missing users fixed signatures images is disabled. WorkflowConfig is null." );
			return;
		}
		if ( ! workflowConfig.isEnabled("fixed_signature_image_enabled") ) {
			Logger.logVerbose( "Checking for missing users fixed signatures images is disabled in the workflow settings." );
			return;
		}
		if ( workflowConfig.getIntSetting("fixed_signature_images_activated_from_days") < 1 ) {
			Logger.logVerbose( "The users shall not be checked on missing users fixed signatures images." );
			return;
		}
		// This same setting later serves as the maximum number of reminders per user, so a value
		// below 1 would allow none.
		if ( workflowConfig.getIntSetting("fixed_signature_images_activated_from_days_reminder") < 1 ) {
			Logger.logVerbose( "The users shall not be reminded on missing users fixed signatures images." );
			return;
		}
		
		// The day count is negated before being passed on; for example, a setting of 30 becomes
		// -30.
		final Date lastStatusChange = DateUtils.daysFromNow( - 1 * workflowConfig.getIntSetting("fixed_signature_images_activated_from_days") );
		
		/***** Get affected users ******/
		
		final ActiveUserFactory activeUserFactory = new ActiveUserFactory(this.context, this.session);
		// Conditions: created for my org
		ActiveUser example = new ActiveUser();
		example.setOrgId(orgId);
		// search for users whose status changed before the limit date
		// and that have not set a fixed signature image
		example.addPatternCondition("statusChangeDate", 9, lastStatusChange);
		// Negated condition
		SigImg notExistsSigImgExample = new SigImg();
		notExistsSigImgExample.setUserIdId(1L);
		SigImg sigImgExample = new SigImg();
		sigImgExample.setSubQueryExample(notExistsSigImgExample);
		sigImgExample.setTableName("SigImg");
		sigImgExample.setTableNames(new String[]{"SigImg"});
		sigImgExample.setFixed(true);
		example.addPatternCondition("userIdId", 13, sigImgExample);
 		
		// The user's org id plus both pattern conditions together decide which users come back.
		// The unexplained numeric arguments are passed through as given.
		final List<ActiveUser> activeUsers = activeUserFactory.findByExample(example, conn);
		if ( ! activeUsers.isEmpty() ) {
			final IdProfileDao idProfileDao = new IdProfileDao( this.context, this.session );
			// A reminder dated after this limit counts as already sent for this period.
			final Date lastReminderLimit = DateUtils.daysFromNow(-1);	// today - 1 = at most once a day
			final int maxReminderCount = workflowConfig.getIntSetting("fixed_signature_images_activated_from_days_reminder");
			final UserReminderDao reminderDao = new UserReminderDao( this.context, this.session );
			for ( ActiveUser activeUser: activeUsers ) {
				// Check if the reminders have gone over
				final Long userIdId = activeUser.getUserIdId();
				// No reminder record yet means the user has never been reminded, so both skip
				// checks are bypassed.
				final UserReminder userReminder = reminderDao.findByUserIdAndType(userIdId, 1, conn);
				if ( userReminder != null ) {
					// - the max number of reminders have already been sent
					if ( userReminder.getReminderCount() != null && userReminder.getReminderCount() >= maxReminderCount )
						continue;
					// - the last reminder is from today
					if ( userReminder.getLastReminderDate() != null && userReminder.getLastReminderDate().after(lastReminderLimit) )
						continue;
				}
				// -> send a reminder
				final IdProfile idProfile = idProfileDao.getByUserIdId(userIdId, conn);
				// The reminder is recorded only after sending succeeds. A failed send throws a
				// StatusException, which leaves that user unrecorded and ends the loop for the
				// remaining users.
				sendMissingSignatureReminder(idProfile, orgId, conn);
				// mark reminder in UserReminder
				reminderDao.recordReminder(userIdId, 1, conn);
			}
		}
	}
	
	private final void sendMissingSignatureReminder (IdProfile idProfile, Long orgId, Connection conn) throws StatusException
	{
		// Placeholders for the email template: the user's first and last name from the profile.
		final Map<String, String> properties = new HashMap<String, String>();
		properties.put("%FIRSTNAME%", idProfile.getFirstName());
        properties.put("%LASTNAME%", idProfile.getLastName());
		try {
			// The email pattern is chosen by a fixed pattern number and the organization. The
			// recipient is looked up by the profile's user id, and the mail is sent in the
			// profile's language.
			EmailPatterns.createPattern(63, orgId)
			.withPlaceholders(properties)
			.addUserRecipient(BusinessLogicRegistry.getInstance(UserIdService2.class).getUserId(idProfile.getUserIdId(), conn))
			.sendTo(idProfile.getLanguage(), conn);
		} catch (Exception e) {
			// Any failure while building or sending the email becomes a StatusException with the
			// cause kept.
			throw new StatusException( e.getMessage(), e );
		}
	}
	
	/**
	 * Translates a SigImg bo into a Map containg the image base64 encoded and the image type (MIME type) and the other properties
	 * 
	 * @param signImage A SigImg bo
	 * @return A Map containg the image base64 encoded, the image type and the other properties
	 */
	public static Map<String, Object> toMap (SigImg signImage)
	{
		// The map always holds all eight keys, even when their values are null.
		final Map<String, Object> result = new HashMap<String, Object> ();
		// The MIME type is detected from the stored image data only when an image is present.
		if ( signImage.getSigImage() != null ) {
			result.put("sigimagebase64", signImage.getSigImage());
			// Evaluate image type by inspecting image data:
			result.put("sigimagemimetype", HashEncoder.detectMimeType(signImage.getSigImage()));
		} else {
			// Text signatures have no image, so both image keys are set to null rather than left
			// out.
			result.put("sigimagebase64", null);
			result.put("sigimagemimetype", null);
		}
		result.put("sigimagetext", signImage.getSigImageText());
		result.put("sigimagetypeid", signImage.getSigImgTypeId());
		result.put("datecreated", signImage.getDateCreated());
		result.put("modifiedby", signImage.getModifiedBy());
		result.put("fixed", signImage.getFixed());
		result.put("id", signImage.getId());
		return result;
	}
}
