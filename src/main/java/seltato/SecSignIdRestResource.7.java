package seltato;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileConf;

public class SecSignIdRestResource extends UserRestResource
{
	public static String restPath = "/rest/v1/SecSignId";

	private static final String[] subResourceNames = {"secsignid", "restoration", "groups", "usergroups", "fido", "smartcard",
			"password", "devices", "person", "idprofile", "shippingaddress", "extdata", "status", "statistics",
			"history", "pwdstatistics", "bbs", "totp", "password", "certificate", "signunits", "sigimages",
			"usercontingent", "dltgraceperiod", "paymentinf"};


	private final void updateSoftKey(final String secsignId,
			final AppContext appContext,
			final Connection connection) throws ErrorCodeException
	{
		// Users may always update their own softkey. Anyone else needs the permission. The name
		// check ignores case, matching the lower-cased names used in migration.
		if (!secsignId.equalsIgnoreCase(accessControl.getCurrentUserName())&& !accessControl.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateSoftKeyForSecSignID",(ProviderSupplier) appContext,connection))
		{
			throw new ErrorCodeException("User '" + accessControl.getCurrentUserDisplayName()+ "' is not allowed to update softkey.", 403);
		}

		Log.logInfo("Update softkey for SecSign ID '" + secsignId + "'.");

		// Loading after the permission check means that a refused caller learns nothing about
		// whether the ID exists.
		final SecSignID lv_secsignid = loadSecSignId(secsignId, appContext, connection);

		final RequestPart lv_part = getRequest().getPart("softkey");
		// An upload part of zero bytes is treated the same as a missing part and rejected with
		// 405.
		if(lv_part != null && lv_part.getSize() >= 1L)
		{
			final byte[] uploadedFile = lv_part.getBytes();
			final String softkeypin = getParameter(new String[]{"pin"});

			// Only a missing pin is rejected. An empty pin string is passed on to storeSoftKey.
			if(softkeypin == null)
				throw new ErrorCodeException("No softkey encryption password specified in update request.", 405);

			// The user and organisation come from the loaded SecSign ID and the session, never
			// from request parameters.
			final Long userIdId = lv_secsignid.getUserIdId();
			final Long orgId = getSessionOrgId();
			try
			{
				this.getIdServerClient().storeSoftKey(null, uploadedFile, null, softkeypin,
						null, null, orgId, userIdId, false, null, 1, null, null, null,
						null, null, null, null, connection);
			}
			catch (final Exception lv_e)
			{
				throw this.createInternalError("Cannot update user softkey", lv_e);
			}
		}
		else
		{
			throw new ErrorCodeException("No softkey uploaded.", 405);
		}
	}


	private final void deleteSoftKey(final String secsignId,
			final AppContext appContext,
			final Connection connection) throws ErrorCodeException, StatusException, SQLException
	{
		if (!secsignId.equalsIgnoreCase(accessControl.getCurrentUserName())&& !accessControl.isAllowed("welroren.secsignid.rest.v1.SecSignId.deleteSoftKeyForSecSignID",(ProviderSupplier) appContext,connection))
		{
			throw new ErrorCodeException("User '" + accessControl.getCurrentUserDisplayName()+ "' is not allowed to delete softkey.", 403);
		}

		Log.logInfo("Delete softkey for SecSign ID '" + secsignId + "'.");

		final SecSignID lv_secsignid = loadSecSignId(secsignId, appContext, connection);
		// This removes every softkey of the user ID, not a selected one.
		deleteSoftKeys(lv_secsignid.getUserIdId(), appContext, connection);
	}


	private final void deleteCertificate(final String secsignId,
			final Long certificateId,
			final AppContext appContext,
			final Connection connection) throws ErrorCodeException, StatusException, SQLException
	{
		// Deleting a certificate is guarded by the same permission as deleting a softkey.
		if (!secsignId.equalsIgnoreCase(accessControl.getCurrentUserName())&& !accessControl.isAllowed("welroren.secsignid.rest.v1.SecSignId.deleteSoftKeyForSecSignID",(ProviderSupplier) appContext,connection))
		{
			throw new ErrorCodeException("User '" + accessControl.getCurrentUserDisplayName()+ "' is not allowed to delete certificate or softkey.", 403);
		}

		Log.logInfo("Delete certificate with ID '" + certificateId + "' for SecSign ID '" + secsignId + "'.");

		final SecSignID lv_secsignid = loadSecSignId(secsignId, appContext, connection);
		deleteCertificates(lv_secsignid.getUserIdId(), certificateId, appContext, connection);
	}

	/**
	 * This method checks the existing ID profile against the merged ID profile for
	 * the fields that users are not allowed to edit. Such fields are removed from
	 * the update; a changed value in such a field is rejected.
	 *
	 * @param p_secsignid the SecSign ID
	 * @param aco_idProfileDB the ID profile from the database
	 * @param aco_mergedIdProfile the merged ID profile
	 * @param lo_parameterNames set of the parameter names of the REST call
	 * @throws ErrorCodeException in case of updates that the user is not allowed to do
	 */
	private final void restrictIdProfileEdits(final String p_secsignid, final IdProfile aco_idProfileDB, final IdProfile aco_mergedIdProfile, final Set<String> lo_parameterNames, final AppContext appContext, final Connection connection) throws ErrorCodeException, StatusException, SQLException
	{

		final IdProfileConf lo_idProfileConf = this.currentSession().getIdProfileConf(getSessionOrgId());

		// Without an ID profile configuration for the session's organisation, no field is
		// restricted and the merged profile passes through unchanged.
		if (lo_idProfileConf != null)
		{
			// let's see whether users are allowed to edit some details

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getTitleEdit()))
			{
				// A changed value aborts the whole update. An unchanged value is cleared and its
				// parameter name removed, so the field is left out of the update instead of being
				// rewritten.
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getTitle(), aco_mergedIdProfile.getTitle()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'title'.");
				}
				aco_mergedIdProfile.setTitle(null);
				lo_parameterNames.remove("title");
			}

			if (BooleanUtils.isNullOrFalse(lo_idProfileConf.getNobilityTitlEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getNobilityTitle(), aco_mergedIdProfile.getNobilityTitle()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'NobilityTitle'.");
				}
				aco_mergedIdProfile.setNobilityTitle(null);
				lo_parameterNames.remove("NobilityTitle");
			}


			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getLanguageEdit()))
			{
				final String string1 = aco_idProfileDB.getLanguage();
				final String string2 = aco_mergedIdProfile.getLanguage();
				// The language change is rejected only when both values are non-null and differ
				// ignoring case. A change to or from null is not rejected, but the value is still
				// dropped below.
				if(string1 != null && string2 != null && !string1.equalsIgnoreCase(string2))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'language'.");
				}
				aco_mergedIdProfile.setLanguage(null);
				lo_parameterNames.remove("language");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getFirstNameEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getFirstName(), aco_mergedIdProfile.getFirstName()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'firstname'.");
				}
				aco_mergedIdProfile.setFirstName(null);
				// Set.remove matches exactly, so this key must equal the parameter name as it was
				// collected, not the name used in the error text.
				lo_parameterNames.remove("FirstName");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getMiddleNameEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getMiddleName(), aco_mergedIdProfile.getMiddleName()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'middlename'.");
				}
				aco_mergedIdProfile.setMiddleName(null);
				lo_parameterNames.remove("MiddleName");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getLastNameEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getLastName(), aco_mergedIdProfile.getLastName()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'lastname'.");
				}
				aco_mergedIdProfile.setLastName(null);
				lo_parameterNames.remove("LastName");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getBirthDateEdit()))
			{
				final Date date1 = aco_idProfileDB.getBirthDate();
				final Date date2 = aco_mergedIdProfile.getBirthDate();
				// Dates are compared by instant. A value added where the database has none is
				// rejected. A value cleared in the merged profile passes the check and is then
				// dropped like any unchanged value.
				if(date1 != null && date2 != null)
				{
					if(date1.compareTo(date2) != 0)
					{
						throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'birthdate'.");
					}
				}
				else if( date1 == null && date2 != null)
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'birthdate'.");
				}
				aco_mergedIdProfile.setBirthDate(null);
				lo_parameterNames.remove("BirthDate");
			}


			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getBirthPlaceEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getBirthPlace(), aco_mergedIdProfile.getBirthPlace()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'birthplace'.");
				}
				aco_mergedIdProfile.setBirthPlace(null);
				lo_parameterNames.remove("BirthPlace");
			}
			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getBirthCountryEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getBirthCountry(), aco_mergedIdProfile.getBirthCountry()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'birthcountry'.");
				}
				aco_mergedIdProfile.setBirthCountry(null);
				lo_parameterNames.remove("BirthCountry");
			}
			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getEmailAddressEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getEmailAddress(), aco_mergedIdProfile.getEmailAddress()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'emailaddress'.");
				}
				aco_mergedIdProfile.setEmailAddress(null);
				lo_parameterNames.remove("EmailAddress");
			}


			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getMobilPhoneNrEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getMobilPhoneNr(), aco_mergedIdProfile.getMobilPhoneNr()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'mobilephonenr'.");
				}
				aco_mergedIdProfile.setMobilPhoneNr(null);
				lo_parameterNames.remove("MobilPhoneNr");
			}


			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getLandlineNrEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getLandlineNr(), aco_mergedIdProfile.getLandlineNr()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'landlinenr'.");
				}
				aco_mergedIdProfile.setLandlineNr(null);
				lo_parameterNames.remove("LandlineNr");
			}


			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getPositionEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getPosition(), aco_mergedIdProfile.getPosition()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'position'.");
				}
				aco_mergedIdProfile.setPosition(null);
				lo_parameterNames.remove("Position");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getDepartmentEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getDepartment(), aco_mergedIdProfile.getDepartment()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'department'.");
				}
				aco_mergedIdProfile.setDepartment(null);
				lo_parameterNames.remove("Department");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getUpnEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getUserPrincipalName(), aco_mergedIdProfile.getUserPrincipalName()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'userPrincipalName'.");
				}
				aco_mergedIdProfile.setUserPrincipalName(null);
				lo_parameterNames.remove("upn");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getAdGuidEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getAdObjectGUID(), aco_mergedIdProfile.getAdObjectGUID()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'AD object GUID'.");
				}
				aco_mergedIdProfile.setAdObjectGUID(null);
				lo_parameterNames.remove("adguid");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getAdSidEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getAdObjectSid(), aco_mergedIdProfile.getAdObjectSid()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'AD object SID'.");
				}
				aco_mergedIdProfile.setAdObjectSid(null);
				lo_parameterNames.remove("adsid");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getCompanyNameEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getCompanyName(), aco_mergedIdProfile.getCompanyName()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'companyname'.");
				}
				aco_mergedIdProfile.setCompanyName(null);
				lo_parameterNames.remove("CompanyName");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getSalutationEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getSalutation(), aco_mergedIdProfile.getSalutation()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'salutation'.");
				}
				aco_mergedIdProfile.setSalutation(null);
				lo_parameterNames.remove("Salutation");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getMailSalutEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getMailSalutation(), aco_mergedIdProfile.getMailSalutation()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'mailsalutation'.");
				}
				aco_mergedIdProfile.setMailSalutation(null);
				lo_parameterNames.remove("MailSalutation");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getAddress1Edit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getAddress1(), aco_mergedIdProfile.getAddress1()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'adress1'.");
				}
				aco_mergedIdProfile.setAddress1(null);
				lo_parameterNames.remove("Address1");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getAddress2Edit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getAddress2(), aco_mergedIdProfile.getAddress2()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'address2'.");
				}
				aco_mergedIdProfile.setAddress2(null);
				lo_parameterNames.remove("Address2");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getCoEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getCo(), aco_mergedIdProfile.getCo()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'co'.");
				}
				aco_mergedIdProfile.setCo(null);
				lo_parameterNames.remove("Co");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getAttrAddition1Edit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getAttrAddition1(), aco_mergedIdProfile.getAttrAddition1()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'attraddition1'.");
				}
				aco_mergedIdProfile.setAttrAddition1(null);
				lo_parameterNames.remove("AttrAddition1");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getAttrAddition2Edit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getAttrAddition2(), aco_mergedIdProfile.getAttrAddition2()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'attraddition2'.");
				}
				aco_mergedIdProfile.setAttrAddition2(null);
				lo_parameterNames.remove("AttrAddition2");
			}


			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getCityEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getCity(), aco_mergedIdProfile.getCity()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'city'.");
				}
				aco_mergedIdProfile.setCity(null);
				lo_parameterNames.remove("City");
			}


			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getZipCodeEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getZipCode(), aco_mergedIdProfile.getZipCode()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'zip code'.");
				}
				aco_mergedIdProfile.setZipCode(null);
				lo_parameterNames.remove("ZipCode");
			}


			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getStateEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getState(), aco_mergedIdProfile.getState()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'state'.");
				}
				aco_mergedIdProfile.setState(null);
				lo_parameterNames.remove("State");
			}



			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getCountryEdit()))
			{
				final String string1 = aco_idProfileDB.getCountry();
				final String string2 = aco_mergedIdProfile.getCountry();
				if(string1 != null && string2 != null && !string1.equalsIgnoreCase(string2))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'country'.");
				}
				aco_mergedIdProfile.setCountry(null);
				lo_parameterNames.remove("Country");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getPrfVisibilityEdit()))
			{
				// Objects.equals treats two nulls as equal and compares non-String values of this
				// field null-safely.
				if(!Objects.equals(aco_idProfileDB.getPrfVisibility(), aco_mergedIdProfile.getPrfVisibility()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'prfVisibility'.");
				}
				aco_mergedIdProfile.setPrfVisibility(null);
				lo_parameterNames.remove("State");
			}

		}
	}


	private final void confirmContactData(final String secsignId,
			final boolean lv_mail,
			final boolean lv_mobile,
			final boolean lv_landline,
			final AppContext appContext,
			final Connection connection) throws ErrorCodeException, SQLException, StatusException
	{
		final StringBuilder lo_statusMessage = new StringBuilder();
		// The update object carries only the flags set to TRUE below. Every other profile field is
		// left unset and therefore not written.
		final IdProfile lo_idProfile = new IdProfile();

		// Each requested confirmation needs its own permission. A refused one throws before the
		// update, so the three flags are never confirmed partially.
		if(lv_mail)
		{
			if(!accessControl.isAllowed("welroren.secsignid.rest.v1.SecSignId.confirmMailAddress",(ProviderSupplier) appContext,connection))
			{
				throw new ErrorCodeException("User '" + accessControl.getCurrentUserDisplayName()+ "' is not allowed to confirm email address or mobile phone number data.", 403);
			}
			lo_statusMessage.append("e-mail address ");
			lo_idProfile.setEmailAddressVerifd(Boolean.TRUE);
		}

		if(lv_mobile)
		{
			if(!accessControl.isAllowed("welroren.secsignid.rest.v1.SecSignId.confirmMobilePhoneNumber",(ProviderSupplier) appContext,connection))
			{
				throw new ErrorCodeException("User '" + accessControl.getCurrentUserDisplayName()+ "' is not allowed to confirm email address or mobile phone number data.", 403);
			}
			lo_statusMessage.append("mobile phone number ");
			lo_idProfile.setMobilPhoneNrVerifd(Boolean.TRUE);
		}
		if(lv_landline)
		{
			if(!accessControl.isAllowed("welroren.secsignid.rest.v1.SecSignId.confirmLandLinePhoneNumber",(ProviderSupplier) appContext,connection))
			{
				throw new ErrorCodeException("User '" + accessControl.getCurrentUserDisplayName()+ "' is not allowed to confirm email address or mobile phone number data.", 403);
			}
			lo_statusMessage.append("landline number ");
			lo_idProfile.setLandlineNrVerifd(Boolean.TRUE);
		}

		Log.logInfo("Setting the " + lo_statusMessage + " as confirmed for SecSign ID  '" + secsignId + "'.");

		final long lv_userIdId = new SecSignIdBL(appContext, this.getAuthContext()).getUserIdIdByUsername(secsignId, getOrgId(), connection);

		final IdProfileDao lo_idProfileDao = new IdProfileDao(appContext, this.getAuthContext());
		Long lv_updated;
		// The where-object selects the profile by user ID alone.
		final IdProfile lo_getObject = new IdProfile();
		lo_getObject.setUserIdId(lv_userIdId);
		try
		{
			lv_updated = Long.valueOf(lo_idProfileDao.updateProfile(lo_idProfile, lo_getObject, connection));
		}
		catch(final BoException ex)
		{
			throw new ErrorCodeException("Could not update the ID profile of the SecSign ID '" + secsignId + "': " + ex.getMessage() , ex);
		}

		// Exactly one profile row must change. A count of zero means no profile matched this user
		// ID.
		if (Long.valueOf(1L).compareTo(lv_updated) != 0)
		{
			throw new ErrorCodeException("The update of the ID profile of the SecSign ID '" + secsignId + "' updated " + lv_updated + " rows instead of 1.");
		}

	}


	/**
	 * The account owner may change their own TOTP secret without the permission. The name is
	 * compared ignoring case.
	 */
	private final void updateTotpSecretChecked(
			final String secsignId,
			final AppContext appContext,
			final Connection connection) throws ErrorCodeException, SQLException, StatusException
	{
		if (!secsignId.equalsIgnoreCase(this.accessControl.getCurrentUserName()) && !this.accessControl.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateTotpSecret", (ProviderSupplier) appContext, connection))
		{
			throw new ErrorCodeException("User '" + this.accessControl.getCurrentUserDisplayName() + "' is not allowed to update the TOTP shared secret.", 403);
		}
		this.updateTotpSecret(secsignId, appContext, connection);
	}



	/**
	 * This method performs no permission check of its own. Callers must guard it, as
	 * updateTotpSecretChecked does.
	 */
	public void updateTotpSecret(final String p_secsignId, final AppContext appContext, final Connection connection) throws ErrorCodeException, SQLException, StatusException
	{
		Log.logInfo("Updating the TOTP shared secret of the SecSign ID '" + p_secsignId + "'.");

		// The secret is resolved before the ID is looked up, so bad parameters are reported before
		// any database access.
		final byte[] lva_sharedSecret = resolveTotpSecret(p_secsignId);
		final SecSignID lo_secsignid = this.findSecSignId(p_secsignId, true, appContext, connection);
		final SecSignIdBL blSecsignId = new SecSignIdBL(appContext, this.getAuthContext());

		final SecSignID lo_whereValues = new SecSignID();
		lo_whereValues.setId(lo_secsignid.getId());
		final SecSignID lo_updateValues = new SecSignID();

		// With no secret resolved, totpSecret is only named as an attribute and no value is set.
		// Otherwise the raw key bytes are stored Base64-encoded.
		if (null == lva_sharedSecret) { lo_updateValues.setAttributeNames(new String[]{ "totpSecret" }); }
		else { lo_updateValues.setTotpSecret(Base64Codec.encode(lva_sharedSecret)); }
		long lv_changedRows;
		try
		{
			lv_changedRows = blSecsignId.updateObjectWhere(lo_updateValues, lo_whereValues, connection);
		}
		catch (final BoException p_ex)
		{
			throw new ErrorCodeException("Failed to update the shared TOTP secret of SecSignID '" + p_secsignId + "': " + p_ex.getMessage(),
											500, p_ex);
		}
		// Exactly one row must change. Any other count is reported as a 500 error instead of being
		// ignored.
		if (1L != lv_changedRows)
		{
			throw new ErrorCodeException("The update of the shared TOTP secret of SecSignID '" + p_secsignId + "' changed " + lv_changedRows + " rows in the database instead of 1.",
											500);
		}
	}


	/**
	 * Resolves the TOTP shared secret to set.
	 * An existing TOTP shared secret can be removed by passing "" for the shared
	 * secret. A supplied TOTP shared secret and the generation of a TOTP shared
	 * secret are mutually exclusive.
	 *
	 * @param p_secsignId the user's SecSign ID for logging purposes
	 * @return the TOTP shared secret to store or {@code null} if none is set
	 */
	private final byte[] resolveTotpSecret(final String p_secsignId) throws ErrorCodeException
	{
		byte[] lva_sharedSecret = null;

		final boolean lv_generate;
		final String lv_generateTotpSecret = this.getParameter(new String[]{"generatetotpsecret"});
		// parseBoolean yields true only for "true" in any letter case. A missing parameter gives
		// false.
		lv_generate = Boolean.parseBoolean(lv_generateTotpSecret);

		final String lv_sharedSecrets = this.getParameter(new String[]{"totpsecrethex"});
		if (StringUtils.isNotBlank(lv_sharedSecrets))
		{
			Log.logTrace("Storing the supplied TOTP shared secret for the SecSign ID user " + p_secsignId);
			// Supplying a secret and asking for generation together is rejected only when the
			// supplied secret is non-blank. A blank secret with generation requested falls through
			// to generation.
			if (lv_generate)
			{
				throw new ErrorCodeException("Either a TOTP shared secret can be supplied or the server can be asked to generate one. Both at the same time is not possible.", 500);
			}
			try
			{
				// Base32 is tried first and hex only when that throws, so a string that is valid
				// in both alphabets is always read as Base32.
				lva_sharedSecret = new Base32Codec().decode(lv_sharedSecrets);
			}
			catch (final IllegalArgumentException p_missedBase32FormatException)
			{
				Log.logTrace("The supplied TOTP shared secret for the SecSign ID user " + p_secsignId + " is not in Base32 format. Will try hexadecimal format.");
				try
				{
					lva_sharedSecret = HexUtil.decode(lv_sharedSecrets);
				}
				catch (final IllegalArgumentException p_missedHexFormatException)
				{
					throw new ErrorCodeException("The supplied TOTP shared secret for new SecSign ID user " + p_secsignId + " is neither in Base32 format nor a in hexadecimal format. Example for the expected format of an SHA-1 shared secret: 01F90F1928D62A0A1C4B9ECF06EA2DFD950D7A5A.", 500, p_missedHexFormatException);
				}
			}

			int lv_currentLength = lva_sharedSecret.length;
			// Only a 20-byte key (160 bits, the SHA-1 key size) or an empty result is accepted.
			// For example, 40 hex characters decode to 20 bytes, and 32 Base32 characters also
			// give 20 bytes (32 × 5 = 160 bits).
			if (lv_currentLength != 20 && lv_currentLength != 0)
			{
				throw new ErrorCodeException("The supplied TOTP shared secret for the new SecSign ID user " + p_secsignId + " is " + lv_currentLength + " bytes long. It must be 20 bytes long for SHA-1.", 500);
			}
		}

		if (lv_generate)
		{
			Log.logTrace("Generating a TOTP shared secret (SHA-1) for the SecSign ID user " + p_secsignId);
			// 160-bit shared secret for SHA-1
			lva_sharedSecret = new byte[20];
			AppContext.getSecureRandom().nextBytes(lva_sharedSecret);
		}

		// This returns null when nothing was supplied and generation was not requested. The caller
		// then leaves totpSecret without a value.
		return lva_sharedSecret;
	}


	private final Map<String, Object> migrateSecSignId(final String oldsecsignId,
			final AppContext appContext,

			final Connection connection) throws ErrorCodeException, StatusException, SQLException
	{
		// The new name is taken from the "secsignid" request parameter, while the old name comes
		// from the path argument.
		if(!accessControl.isAllowed("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId",(ProviderSupplier) appContext,connection))
		{
			throw new ErrorCodeException("User '" + accessControl.getCurrentUserDisplayName()+ "' is not allowed to migrate secsignid.", 403);
		}
		else
			return startSecSignIdMigration(oldsecsignId,getParameter(new String[]{"secsignid"}), appContext, connection);
	}

	private final Map<String, Object> startSecSignIdMigration(final String p_oldsecsignId, final String p_newsecsignId, final AppContext appContext,

			final Connection connection) throws ErrorCodeException, StatusException, SQLException
	{
		// Both names are lower-cased before any lookup, so existence checks and stored names
		// ignore case. The new name must not be null, or toLowerCase throws.
		final String oldsecsignId = p_oldsecsignId.toLowerCase();
		String newsecsignId = p_newsecsignId.toLowerCase();
		SecSignID lo_secsignid;
		Map<String, Object> responseData;
		SecSignIDShadowDao lo_secsignidShadowDao;
		SecSignIDShadow lo_secsignidShadow;
		Long shadowSecSignIdCount;
		Long lv_userIdIdCreatedBy;
		Date date;

		// With the permission, the migration is only recorded as a shadow row and an empty map is
		// returned. Without it, the names are handed to applySecSignIdMigration.
		if(hasPermission("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId",appContext,connection))
		{
			Log.logVerbose("Store secsign id migration of secsignid '" + oldsecsignId + "' in shadow database table.");
			responseData = new HashMap<String, Object> ();
			lo_secsignid = loadSecSignId(oldsecsignId, appContext, connection);
			// The target name must not belong to an existing SecSign ID.
			if(this.findSecSignId(newsecsignId, false, appContext, connection) != null)
			{
				throw new ErrorCodeException("Cannot migrate SecSignID '" + oldsecsignId + "' to '" + newsecsignId + "' because another user already exists with the name '" + newsecsignId + "'.", 400);
			}

			lo_secsignidShadowDao = new SecSignIDShadowDao(appContext, this.getAuthContext());
			// This object serves only as the filter for counting pending migrations to the same
			// new name. The row actually inserted is built by createShadow below.
			lo_secsignidShadow = new SecSignIDShadow();
			lo_secsignidShadow.setNewUserName(newsecsignId);
			shadowSecSignIdCount = lo_secsignidShadowDao.countByShadow(lo_secsignidShadow, connection);
			// A new name already reserved by a pending migration is rejected before anything is
			// written.
			if(shadowSecSignIdCount > 0)
			{
				throw new ErrorCodeException("Cannot migrate SecSignID '" + oldsecsignId + "' to '" + newsecsignId + "' because the new user name is already in use for another migration to be confirmed", 400);
			}
			// createShadow returns a fresh object built from the loaded ID, so the new user name
			// has to be set on it again.
			lo_secsignidShadow = lo_secsignidShadowDao.createShadow(lo_secsignid);
			lv_userIdIdCreatedBy = getSessionUserId();
			lo_secsignidShadow.setShadowCreatedBy(lv_userIdIdCreatedBy);
			lo_secsignidShadow.setShadowActionType(ActionType.MIGRATION);
			date = new Date();
			lo_secsignidShadow.setShadowDateCreated(date);

			// The shadow row is stored as already confirmed and records the creating session user
			// and the creation time.
			lo_secsignidShadow.setShadowConfirmed(Boolean.TRUE);
			lo_secsignidShadow.setNewUserName(newsecsignId);

			try
			{
				lo_secsignidShadowDao.insertShadow(lo_secsignidShadow, connection);
			}
			catch(final SQLIntegrityConstraintViolationException lv_e)
			{
				throw new ErrorCodeException("Cannot migrate SecSignID '" + oldsecsignId
						+ "' because another migration or password reset needs to be confirmed first",
						409, lv_e);
			}
			catch(final Exception lv_e)
			{
				throw this.createInternalError("Cannot store reset password in secsign id shadow table", lv_e);
			}
			// No data is returned for a staged migration, so the map stays empty.
			return responseData;
		}
		else
			return this.applySecSignIdMigration(oldsecsignId, newsecsignId, getSessionUserId(), null, appContext, connection);

	}

}
