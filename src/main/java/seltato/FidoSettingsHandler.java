/*
 * Reads and updates the FIDO settings of the current customer. GET checks the read permission,
 * then loads the stored settings, a summary of the metadata TOC and the allowed AAGUIDs into
 * resultMap. getTemplateBuilder fills these into the settings page. POST checks the update
 * permission and then does one of two things. On the path "UpdateMetaData" it downloads and
 * verifies the TOC from the FIDO Alliance MDS. Otherwise it applies the form values and an
 * optional uploaded TOC file, saves the settings and passes the allowed AAGUID list to its DAO. In
 * both POST cases, an update interval of 0 takes the next update date from the TOC's "nextUpdate".
 * Any other value counts that many days. PUT is refused.
 */
package seltato;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import welroren.mobile.bo.FidoSettings;

/**
 * The Class FidoSettingsHandler is a REST-Servlet Handler class to the FIDO
 * settings.
 */
public class FidoSettingsHandler extends RestRequestHandler {

	/*
	 * (non-Javadoc)
	 *
	 * @see seltato.RestRequestHandler#getAllowedMethods()
	 */
	@Override
	protected Set<Integer> getAllowedMethods() {
		return getAndPostMethods;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see seltato.RestRequestHandler#executeGet(seltato.AppContext,
	 * java.sql.Connection)
	 */
	@Override
	protected void executeGet(AppContext akkReqParam, Connection dbConn) throws ErrorCodeException {

		prepareRequest(akkReqParam, dbConn);

		// GET accepts no path parameters, and such a request is refused with the
		// wrong-parameter-count error.
		if (this.isRedirectEnabled())
			throw this.wrongParameterCountError();

		// check permission to read the FIDO settings
		if (!currentUser.hasPermission("welroren.secsignid.rest.v2.FIDOSettings.getFidoSettings", (RequestContext) akkReqParam, dbConn))
			throw new ErrorCodeException("User '" + currentUser.getName() + "' is not allowed to get FIDO settings info.",
					403);

		FidoSettingsDao dao = new FidoSettingsDao(akkReqParam, getAuthContext());
		try {
			// Settings are read for the customer id resolved through the AppContext singleton on
			// this connection.
			FidoSettings settings = dao.getSettings(AppContext.getInstance().getCustomerId(dbConn), dbConn);
			this.resultMap.put("regTimeout", settings.getRegTimeout());
			this.resultMap.put("threadSleep", settings.getThreadSleep());
			this.resultMap.put("nextUpdate", settings.getNextUpdate());
			this.resultMap.put("lastUpdate", settings.getLastUpdate());

			// The summary text is built only when the settings hold a TOC. The text itself comes
			// from FidoMetadataService.loadToc.
			if (settings.getMetaDataToc() != null) {
				JsonObject metaDataTOC = FidoMetadataService.loadToc(dbConn);
				String metaDataTOCText = "Meta data for "
						+ metaDataTOC.getArray("entries").size()
						+ " FIDO devices available (MDS Version 3 No " + metaDataTOC.getString("no")
						+ ").";
				if (metaDataTOC.has("legalHeader"))
					metaDataTOCText += " " + metaDataTOC.getString("legalHeader");
				this.resultMap.put("metaDataTOC", metaDataTOCText);
			} else {
				this.resultMap.put("metaDataTOC", "");
			}

			this.resultMap.put("userVerification", settings.getUserVerification());
			this.resultMap.put("attConveyancePref", settings.getAttConveyancePref());
			this.resultMap.put("mdUpdateInterval", settings.getMdUpdateInterval());
			this.resultMap.put("allowEd25519", settings.getAllowEd25519());
			this.resultMap.put("allowAttTypeNone", settings.getAllowAttTypeNone());
			this.resultMap.put("allowAttTypeBasic", settings.getAllowAttTypeBasic());
			this.resultMap.put("allowAttTypeAttCa", settings.getAllowAttTypeAttCa());
			this.resultMap.put("allowAttTypeSelf", settings.getAllowAttTypeSelf());
			this.resultMap.put("allowAttTypeAnnCa", settings.getAllowAttTypeAnnCa());
			this.resultMap.put("onlyDevicesWithMD", settings.getOnlyDevicesWithMD());
			this.resultMap.put("onlyFidoCertified", settings.getOnlyFidoCertified());

			String allowedAaguidsStr = "";
			FidoAllowAaguidDao allowAaguidDao = new FidoAllowAaguidDao(akkReqParam, getAuthContext());
			List<String> allowedAaguids = allowAaguidDao.getAaguids(AppContext.getInstance().getCustomerId(dbConn), dbConn);
			// An empty list yields "". Otherwise the AAGUIDs are joined with ", ", for example
			// "a1, b2".
			if (!allowedAaguids.isEmpty())
				allowedAaguidsStr = StringUtils.join(allowedAaguids, ", ");
			this.resultMap.put("allowedAaguids", allowedAaguidsStr);

		} catch (Exception e) {
			// Any failure while reading is reported as 403, with the cause attached.
			throw new ErrorCodeException("User '" + currentUser.getName() + "' is not allowed to get FIDO Settings.", 403, e);
		}
	}

	/**
	 * Returns a template builder for the FIDO settings pattern.
	 *
	 * @return template builder
	 */
	@Override
	public StringBuilder getTemplateBuilder() {
		StringBuilder sb = this.loadPattern("pattern/pattern_fidosettings.html");
		// toStringMap turns the resultMap values into strings so that fillPattern can put them
		// into the placeholders.
		StringUtils.fillPattern(sb, toStringMap(this.resultMap));
		return sb;
	}

	/**
	 * Updates the FIDO settings or, on request, downloads the latest FIDO meta
	 * data.
	 *
	 * @param akkReq
	 *            The request from the REST client.
	 * @param dbConn
	 *            An open database connection to the customer database.
	 * @throws ErrorCodeException
	 *             if the user lacks the permission or the settings can't be
	 *             updated.
	 */
	@Override
	protected void executePost(AppContext akkReq, Connection dbConn) throws ErrorCodeException {

		prepareRequest(akkReq, dbConn);
		// check permission to update the FIDO settings
		if (!currentUser.hasPermission("welroren.secsignid.rest.v2.FIDOSettings.updateFidoSettings", (RequestContext) akkReq, dbConn))
			throw new ErrorCodeException("User '" + currentUser.getName() + "' is not allowed to update FIDO settings info.",
					403);

		// The metadata download needs redirect mode with exactly the one path parameter
		// "UpdateMetaData", case-insensitive. Every other POST updates the settings.
		if (this.isRedirectEnabled() && getParamCount() == 1 && getParam(0).equalsIgnoreCase("UpdateMetaData")) {
			// Download the latest Meta Data
			Logger.logVerbose("Trying to download FIDO Meta Data");
			try {
				FidoSettingsDao dao = new FidoSettingsDao(AppContext.getInstance(), null);
				FidoSettings settings = dao.getSettings(AppContext.getInstance().getCustomerId(dbConn), dbConn);
				byte[] metaData = HttpRequest.httpGet("https://mds.fidoalliance.org",
						akkReq.getConfig().isUseJdkUrlConnection(), akkReq.getProxyHost(), akkReq.getProxyPort(),
						akkReq.isUseProxyServer(), false).getBody();
				// The TOC is parsed and verified before it is stored. A failure throws before
				// save, so the stored settings stay unchanged.
				JsonObject parsedMetaData = FidoMetadataTocParser.parseAndVerifyToc(metaData, false);
				settings.setMetaDataToc(metaData);
				settings.setLastUpdate(new Date());
				// Get next Update from the meta data

				Long mdUpdateinterval = settings.getMdUpdateInterval();
				// With interval 0, the date comes from the TOC's "nextUpdate" field in yyyy-MM-dd
				// form. With an interval of 30, for example, the next update is 30 days from now.
				if (mdUpdateinterval == 0) {
					// Updateinterval was not set by User
					String nextUpdateStr = parsedMetaData.getString("nextUpdate");
					Date nextUpdate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(nextUpdateStr);
					settings.setNextUpdate(nextUpdate);
				} else {
					// Calculate new Update
					settings.setNextUpdate(DateUtils.daysFromNow(mdUpdateinterval.intValue()));
				}

				dao.save(settings, dbConn);
				Logger.logVerbose("Successfully downloaded FIDO Meta Data");

				// The cache is cleared only after the save, so the next loadToc reads the newly
				// stored TOC.
				FidoMetadataService.clearCachedToc(dbConn);

			} catch (Exception e) {
				// Download errors are only logged, and the POST itself returns normally.
				Logger.logException(e, "Can't download FIDO Meta Data");
			}
		} else {
			// regTimeout and threadSleep are kept as strings so that a missing or empty value
			// leaves the stored number unchanged.
			String regTimeout = getParameter("regTimeout");
			String threadSleep = getParameter("threadSleep");
			int userVerification = getIntValue("userVerification");
			int attConveyancePref = getIntValue("attConveyancePref");
			Long mdUpdateInterval = getLongValue("mdUpdateInterval");
			// A missing interval becomes 0, meaning the TOC's own nextUpdate date is used.
			if (mdUpdateInterval == null)
				mdUpdateInterval = 0L;
			Boolean allowEd25519 = getBoolValue("allowEd25519");
			Boolean allowAttTypeNone = getBoolValue("allowAttTypeNone");
			Boolean allowAttTypeBasic = getBoolValue("allowAttTypeBasic");
			Boolean allowAttTypeAttCa = getBoolValue("allowAttTypeAttCa");
			Boolean allowAttTypeSelf = getBoolValue("allowAttTypeSelf");
			Boolean allowAttTypeAnnCa = getBoolValue("allowAttTypeAnnCa");
			Boolean onlyDevicesWithMD = getBoolValue("onlyDevicesWithMD");
			Boolean onlyFidoCertified = getBoolValue("onlyFidoCertified");
			HttpResponse metaDataTocResponse = this.getRequest().getUploadedFile("metaDataTocFile");

			// metaDataTocBytes is null when no file named "metaDataTocFile" was uploaded.
			byte[] metaDataTocBytes = (metaDataTocResponse == null ? null : metaDataTocResponse.getContent());
			// Concatenating a byte[] logs the array's type and identity hash, not its contents.
			Logger.logVerbose("Updating FIDO Settings: regTimeout=" + regTimeout + " threadSleep=" + threadSleep
					+ " metaDataToc=" + metaDataTocBytes + " userVerification=" + userVerification
					+ " attConveyancePref=" + attConveyancePref + " mdUpdateInterval=" + mdUpdateInterval
					+ " alloweEd25519=" + allowEd25519);
			try {
				FidoSettingsDao dao = new FidoSettingsDao(akkReq, getAuthContext());
				FidoSettings settings = dao.getSettings(AppContext.getInstance().getCustomerId(dbConn), dbConn);

				// A non-numeric value makes Long.parseLong throw. The catch below then turns that
				// into 403, and nothing is saved.
				if (regTimeout != null && !regTimeout.isEmpty())
					settings.setRegTimeout(Long.parseLong(regTimeout));

				if (threadSleep != null && !threadSleep.isEmpty())
					settings.setThreadSleep(Long.parseLong(threadSleep));

				if (metaDataTocBytes != null) {
					JsonObject parsedMetaData = FidoMetadataTocParser.parseAndVerifyToc(metaDataTocBytes, false);
					settings.setMetaDataToc(metaDataTocBytes);
					settings.setLastUpdate(new Date());
					// Get next Update from the uploaded meta data
					if (mdUpdateInterval == 0) {
						String nextUpdateStr = parsedMetaData.getString("nextUpdate");
						Date nextUpdate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(nextUpdateStr);
						settings.setNextUpdate(nextUpdate);
					} else {
						settings.setNextUpdate(DateUtils.daysFromNow(mdUpdateInterval.intValue()));
					}
					Logger.logVerbose("Successfully parsed uploaded FIDO Meta Data TOC");
				} else {
					// No uploaded TOC, so calculate new update
					JsonObject metaDataTOC = FidoMetadataService.loadToc(dbConn);
					if (metaDataTOC != null) {
						if (mdUpdateInterval == 0) {
							String nextUpdateStr = metaDataTOC.getString("nextUpdate");
							Date nextUpdate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(nextUpdateStr);
							settings.setNextUpdate(nextUpdate);
						} else {
							// With a positive interval, the count starts at the last update, or at
							// now if there has never been one. For example, interval 7 gives last
							// update plus 7 days.
							Date lastUpdateDate = settings.getLastUpdate();
							if (lastUpdateDate == null)
								lastUpdateDate = new Date();
							settings.setNextUpdate(DateUtils.addDays(lastUpdateDate, mdUpdateInterval.intValue()));
						}
					}
				}

				// This collects the names of fields whose submitted code has no mapping. Those
				// fields are still saved with a null value.
				List<String> notValidFields = new LinkedList<>();

				settings.setAllowEd25519(allowEd25519);
				settings.setAllowAttTypeNone(allowAttTypeNone);
				settings.setAllowAttTypeBasic(allowAttTypeBasic);
				settings.setAllowAttTypeAttCa(allowAttTypeAttCa);
				settings.setAllowAttTypeSelf(allowAttTypeSelf);
				settings.setAllowAttTypeAnnCa(allowAttTypeAnnCa);
				settings.setOnlyDevicesWithMD(onlyDevicesWithMD);
				settings.setOnlyFidoCertified(onlyFidoCertified);

				settings.setMdUpdateInterval(mdUpdateInterval);

				String userVerificationStr = null;
				// The form codes 2, 3 and 4 map to required, preferred and discouraged. Any other
				// code, including the value for a missing parameter, leaves null and marks the
				// field as invalid.
				switch (userVerification) {
				case 2:
					userVerificationStr = UserVerificationSetting.REQUIRED.getValue();
					break;
				case 3:
					userVerificationStr = UserVerificationSetting.PREFERRED.getValue();
					break;
				case 4:
					userVerificationStr = UserVerificationSetting.DISCOURAGED.getValue();
					break;
				default:
					notValidFields.add("userVerification");
				}

				settings.setUserVerification(userVerificationStr);

				String attConveyancePrefStr = null;
				// The form codes 2 to 5 map to none, indirect, direct and enterprise. Any other
				// code is recorded as invalid.
				switch (attConveyancePref) {
				case 2:
					attConveyancePrefStr = AttestationConveyance.NONE.getValue();
					break;
				case 3:
					attConveyancePrefStr = AttestationConveyance.INDIRECT.getValue();
					break;
				case 4:
					attConveyancePrefStr = AttestationConveyance.DIRECT.getValue();
					break;
				case 5:
					attConveyancePrefStr = AttestationConveyance.ENTERPRISE.getValue();
					break;
				default:
					notValidFields.add("attConveyancePref");
				}

				settings.setAttConveyancePref(attConveyancePrefStr);

				// The invalid fields are only set when at least one code was rejected.
				if (!notValidFields.isEmpty())
					settings.setNotValidFields(notValidFields.toArray(new String[0]));

				dao.save(settings, dbConn);

				// The cache is dropped only when a new TOC was uploaded. A changed interval alone
				// leaves the cached TOC in place.
				if (metaDataTocBytes != null)
					FidoMetadataService.clearCachedToc(dbConn);

				FidoAllowAaguidDao aaguidDao = new FidoAllowAaguidDao(akkReq, getAuthContext());
				List<String> allowAaguids = new LinkedList<>();
				String allowAaguidsParam = getParameter("allowedAaguids");
				// The list is split on commas, then each item is trimmed and lower-cased, so "
				// AB12, Cd34" becomes ["ab12", "cd34"]. A missing parameter gives an empty list.
				if (allowAaguidsParam != null) {
					for (String aaguid : allowAaguidsParam.split(",")) {
						allowAaguids.add(aaguid.trim().toLowerCase());
					}
				}

				aaguidDao.insertAaguids(AppContext.getInstance().getCustomerId(dbConn), allowAaguids, dbConn);
			} catch (Exception e) {
				// Any failure in the update, such as a bad number, an unparsable TOC or a database
				// error, is reported as 403 with the cause attached.
				throw new ErrorCodeException("User '" + currentUser.getName() + "' is not allowed to update FIDO Settings.",
						403, e);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see seltato.RestRequestHandler#executePut(seltato.AppContext,
	 * java.sql.Connection)
	 */
	@Override
	protected void executePut(AppContext akkReqParam, Connection dbConn) throws ErrorCodeException {
		// PUT is not offered by this handler.
		throw methodNotAllowedError();
	}
}
