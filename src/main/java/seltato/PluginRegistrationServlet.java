/*
 * Serves a REST resource for plugin registrations: GET lists registrations or returns fixed server
 * version numbers, PUT deletes the user IDs behind registrations, and POST either updates the
 * caller's own registration or creates a new PIN account with a registration. Each execute method
 * checks a named access right through AccessChecker and does its work through business-layer and
 * DAO objects on the given connection. Each one stores its output in the inherited resultMap
 * field. getTemplateBuilder renders that map with the plugin_registration template, so an execute
 * method must have filled it first. Failures are reported as ErrorCodeException, mostly with
 * status 403.
 */
package seltato;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.PluginReg;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.PinTanAdmin;

/**
 * Handles PluginRegistration requests.
 */
public class PluginRegistrationServlet extends RestRequestHandler
{
	@Override
	protected Set<Integer> getAllowedMethods()
	{
		// Returns the inherited allowedMethods set, so GET, PUT and POST are all routed to this
		// handler.
		return allowedMethods;
	}

	@Override
	protected void executeGet(AppContext appContext, Connection conn) throws ErrorCodeException
	{
		// The else branch runs only when redirect is enabled and the single path parameter is
		// ServerInfo, in any case; every other GET lands here.
		if(!this.isRedirectEnabled() || getParamCount()!=1 || !getParam(0).equalsIgnoreCase("ServerInfo"))
		{
			// With redirect enabled, any GET other than ServerInfo is rejected before the access
			// check, so listing works only with redirect disabled.
			if(this.isRedirectEnabled())
			{
				throw wrongParameterCountError();
			}
			else if(!AccessChecker.hasRight("welroren.secsignid.rest.v2.PluginRegistration.getPluginRegs", appContext, conn))
			{
				throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get Plugin Registrations.", 403);
			}
			PluginRegBl pluginRegBl = new PluginRegBl(appContext, this.getAuthContext());
			try
			{
				// Any exception from the listing is reported as the same 403 error, with the
				// original exception attached.
				resultMap = pluginRegBl.listPluginRegsForDisplay(conn);
			}
			catch(Exception e)
			{
				throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get Plugin Registrations.", 403, e);
			}
		}
		else
		{
			Logger.logVerbose("Sending SecPki-Server-Version to client");
			// A fresh map holds only the three integer version parts, and no access right is
			// checked on this path.
			resultMap = new HashMap<>();
			int majorVersion = 14;
			resultMap.put("majorVersion", majorVersion);
			int minorVersion = 8;
			resultMap.put("minorVersion", minorVersion);
			int patchVersion = 6;
			resultMap.put("patchVersion", patchVersion);
		}
	}

	@Override
	public StringBuilder getTemplateBuilder()
	{
		// Reads the shared resultMap, so it must run after an execute method has filled it for the
		// current request.
		return renderMap(resultMap, "plugin_registration", true);
	}

	@Override
	protected void executePut(AppContext appContext, Connection conn) throws ErrorCodeException
	{
		// PUT acts as a delete and needs redirect enabled, the delete right and exactly one path
		// parameter. Zero parameters or a missing right give 403, and more than one parameter
		// gives the wrong-parameter-count error.
		if(isRedirectEnabled())
		{
			if(AccessChecker.hasRight("welroren.secsignid.rest.v2.PluginRegistration.deletePluginRegs", appContext, conn))
			{
				if(getParamCount()>1)
				{
					throw wrongParameterCountError();
				}
				else if(getParamCount()==1)
				{
					// The single parameter is a comma-separated ID list, so "12,15" yields two IDs
					// handled in order. A non-numeric entry makes parseLong throw, and the catch
					// below turns that into 403.
					String[] paramArray = getParam(0).split(",");
					PluginRegBl pluginRegBl = new PluginRegBl(appContext, this.getAuthContext());
					try
					{
						for(String prID : paramArray)
						{
							// Each registration leads to its PIN account, and from there to the
							// owning user ID, which is what the delete request targets.
							PluginReg pluginReg = pluginRegBl.findById(Long.valueOf(Long.parseLong(prID)), conn);
							Long pinID = pluginReg.getPinId();
							Logger.logVerbose("Deleting PluginReg with ID " + prID + " for URL " + pluginReg.getUrl() + " and type " + PluginTypeBl.pluginTypeName(pluginReg.getPluginTypeId().intValue()));
							PinAccountManager pinAccountManager = new PinAccountManager(appContext, this.getAuthContext());
							Pin pin = pinAccountManager.findById(pinID, conn);
							Long userID = pin.getUserIdId();
							Logger.logVerbose("Deleting PIN account with ID " + pinID + " and name " + pin.getExtAccountName());
							UserIdDeleteRequest deleteAccountRequest = new UserIdDeleteRequest();
							deleteAccountRequest.setUserId(Integer.valueOf(userID.intValue()));
							UserIdService2 userIdService2 = new UserIdService2(appContext, this.getAuthContext());
							UserIdResponse res = userIdService2.deleteUserId(deleteAccountRequest, conn);
							// A nonzero status stops the loop, and IDs earlier in the list have
							// already been processed by then.
							if(res.getStatusCode() != 0)
							{
								throw new ErrorCodeException("PluginRegistration DELETE request failed because the StatusCode in ResDeleteUserId is " + res.getStatusCode() + " and StatusMsg is " + res.getStatusMsg(), 403);
							}
						}
					}
					catch(Exception e)
					{
						// Every failure inside the loop, including the status error thrown above,
						// is rewrapped as this generic 403.
						throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to delete Plugin Registrations.", 403, e);
					}
				}
				else
				{
					throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to delete Plugin Registrations.", 403);
				}
			}
			else
			{
				throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to delete Plugin Registrations.", 403);
			}
		}
		else
		{
			Logger.logWarning("Called DELETE /rest/v2/PluginRegistration without parameters");
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to delete Plugin Registrations", 403);
		}
	}

	@Override
	protected void executePost(AppContext appContext, Connection conn) throws ErrorCodeException
	{
		// The licence check comes first, so without a licence every POST fails with 403 before any
		// parameter or right is examined.
		if(!appContext.getLicence().isLicenceSet())
		{
			Logger.logWarning("PluginRegistration request failed because the licence is not set");
			throw new ErrorCodeException("PluginRegistration Request Failed.", 403);
		}
		else if(isRedirectEnabled() && getParamCount()>1)
		{
			throw wrongParameterCountError();
		}
		PluginRegBl pluginRegBl = new PluginRegBl(appContext, this.getAuthContext());
		// With redirect enabled, a first path parameter of Update, in any case, selects the update
		// branch; every other POST creates a new registration.
		if(isRedirectEnabled() && "Update".equalsIgnoreCase(getParam(0)))
		{
			if(!AccessChecker.hasRight("welroren.secsignid.rest.v2.PluginRegistration.updatePluginRegs", appContext, conn))
			{
				Logger.logWarning("PluginRegistration request failed because the user " + AccessChecker.getUserName() + " is missing the correct data process right to update a plugin registration on the id server ("
						+"welroren.secsignid.rest.v2.PluginRegistration.updatePluginRegs"+ ")");
				throw new ErrorCodeException("PluginRegistration Request Failed.", 403);
			}
			// At least one of the four optional fields must be present, and later only the fields
			// that are present are changed.
			if(getParameter("email")==null && getParameter("secSignId")==null && getParameter("pluginName")==null && getParameter("url")==null)
			{
				Logger.logWarning("PluginRegistration update request failed because email and secsignid and pluginName and url are not set.");
				throw new ErrorCodeException("PluginRegistration Request Failed.", 403);
			}
			else
			{
				// The registration to update is found through the caller's own PIN account, so a
				// session without one cannot update anything.
				Pin pin = AccessChecker.getCurrentSession().getPin();
				if(pin==null)
				{
					Logger.logWarning("PluginRegistration request failed because the user " + AccessChecker.getUserName() + " is not a PIN account.");
					throw new ErrorCodeException("PluginRegistration Request Failed.", 403);
				}
				else
				{
					Long pinId = pin.getId();
					Long secSignIdId = null;
					try
					{
						if(getParameter("secSignId") != null)
						{
							// If the lookup throws, the request fails with 403. If it returns
							// null, secSignIdId stays null and the stored value is kept.
							SecSignID secSignId = findSecSignId(getParameter("secSignId"), true, appContext, conn);
							if(secSignId != null)
							{
								secSignIdId = secSignId.getId();
							}
						}
					}
					catch(Exception e)
					{
						throw new ErrorCodeException("PluginRegistration request failed because the SecSign ID username is unknown.", 403, e);
					}
					try
					{
						PluginReg pluginReg = new PluginReg();
						pluginReg.setPinId(pinId);
						List<PluginReg> pluginRegList = pluginRegBl.findByExample(pluginReg, conn);
						// Exactly one registration must match the PIN ID; zero matches or several
						// matches both fail the update.
						if(pluginRegList.size() != 1)
						{
							throw new ErrorCodeException("PluginRegistration update request failed there is not one PluginReg with PinId " + pinId, 403);
						}
						else
						{
							pluginReg = pluginRegList.get(0);
							if(secSignIdId != null)
							{
								pluginReg.setSecSignIdId(secSignIdId);
							}
							if(getParameter("email") != null)
							{
								pluginReg.setEmail(getParameter("email"));
							}
							if(getParameter("pluginName") != null)
							{
								pluginReg.setPluginName(getParameter("pluginName"));
							}
							String url = getParameter("url");
							if(url != null)
							{
								// Long URLs are cut to their first 255 characters, so a
								// 300-character URL keeps characters 0 to 254.
								if(url.length() > 255)
								{
									url = url.substring(0, 255);
								}
								pluginReg.setUrl(url);
							}
							// The timestamp is refreshed on every update, and the create branch's
							// rate limit compares against this same field.
							pluginReg.setLastInfoUpdate(new Date());
							pluginRegBl.updateBo(pluginReg, conn);
							Logger.logVerbose("Updated Plugin Registration for PIN account " + pin.getExtAccountName() + " with SecSignID " + getParameter("secSignId") + " and email " + getParameter("email") + " and pluginName " + getParameter("pluginName") + " and URL " + url);
							resultMap = new HashMap<>();
							resultMap.put("success", Boolean.TRUE);
						}
					}
					catch(Exception e)
					{
						// Every error in this block, including the exactly-one check, surfaces as
						// a generic 403 that wraps the cause.
						Logger.logError("PluginRegistration update request failed because the creation of the pin account has failed.");
						throw new ErrorCodeException("PluginRegistration request failed", 403, e);
					}
				}
			}
		}
		else
		{
			// Creation needs the create right, then url, siteName, pluginName and pluginType,
			// checked in that order; the first one missing decides the error.
			if(!AccessChecker.hasRight("welroren.secsignid.rest.v2.PluginRegistration.createPluginRegs", appContext, conn))
			{
				Logger.logWarning("PluginRegistration request failed because the user " + AccessChecker.getUserName() + " is missing the correct data process right to register a plugin on the id server ("
						+"welroren.secsignid.rest.v2.PluginRegistration.createPluginRegs"+ ")");
				throw new ErrorCodeException("PluginRegistration Request Failed.", 403);
			}
			String url = getParameter("url");
			if(url == null)
			{
				Logger.logWarning("PluginRegistration request failed because the url is null");
				throw new ErrorCodeException("PluginRegistration request failed because the url parameter is missing.", 403);
			}
			else
			{
				// The same 255-character cut as in the update branch happens before the syntax
				// check, so the check sees the value that is stored.
				if(url.length() > 255)
				{
					url = url.substring(0, 255);
				}
				try
				{
					// only checks that the URL is well-formed
					new URL(url);
				}
				catch(MalformedURLException e)
				{
					Logger.logError("Service URL is malformed: " + url);
					throw new ErrorCodeException("PluginRegistration request failed because the url is malformed.", 403, e);
				}
				String siteName = getParameter("siteName");
				if(siteName == null)
				{
					Logger.logWarning("PluginRegistration request failed because the siteName is null");
					throw new ErrorCodeException("PluginRegistration request failed because the siteName parameter is missing.", 403);
				}
				else
				{
					String pluginName = getParameter("pluginName");
					if(pluginName == null)
					{
						Logger.logWarning("PluginRegistration request failed because the pluginName is null");
						throw new ErrorCodeException("PluginRegistration request failed because the pluginName parameter is missing.", 403);
					}
					else
					{
						int pluginType;
						try
						{
							pluginType = Integer.parseInt(getParameter("pluginType"));
							// Only the integers 1 to 7 are accepted, and a missing or non-numeric
							// value makes parseInt throw. The range error thrown here is also
							// caught below and replaced by the generic missing-or-invalid error.
							if(pluginType != 1 
									&& pluginType != 2 
									&& pluginType != 3 
									&& pluginType != 5
									&& pluginType != 4
									&& pluginType != 6
									&& pluginType != 7)
							{
								Logger.logWarning("PluginRegistration request failed because the pluginType has the unknown value : " + pluginType);
								throw new ErrorCodeException("PluginRegistration request failed because the pluginType parameter is not valid.", 403);
							}
						}
						catch(Exception e)
						{
							Logger.logWarning("PluginRegistration request failed because the pluginType is null or not an integer: " + getParameter("pluginType"));
							throw new ErrorCodeException("PluginRegistration request failed because the pluginType parameter is missing or not valid.", 403, e);
						}
						// The client address string keys the rate limit below and is also stored
						// on the new registration.
						String ipAddress = getClientAddress().toString();
						Date date = new Date();
						try
						{
							// Registrations returned by this lookup for the client address feed a
							// rate limit with two time windows.
							List<PluginReg> pluginRegList = pluginRegBl.findBySecSignId(ipAddress, conn);
							if(!pluginRegList.isEmpty())
							{
								// For example, one registration updated 3 minutes ago rejects the
								// request at once. Registrations 10, 30 and 50 minutes ago count 3
								// in the 60-minute window and also reject it. Registrations 10 and
								// 70 minutes ago count 1 and pass.
								int timeFrameThreeRegs = 60;
								int timeFrameIpBlocked = 5;
								Date minDateIpBlocked = DateUtils.minutesFromNow(-timeFrameIpBlocked);
								Date minDateForThreeRegs = DateUtils.minutesFromNow(-timeFrameThreeRegs);
								int numberOfRegistrationsInLastTimeFrame = 0;
								Logger.logVerbose("There are " + pluginRegList.size() + " plugin registrations for the IP " + ipAddress);
								for(PluginReg reg : pluginRegList)
								{
									// The 5-minute test runs first and throws, so entries from the
									// last 5 minutes never reach the hourly count.
									if(reg.getLastInfoUpdate().after(minDateIpBlocked))
									{
										SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
										Logger.logError("PluginRegistration request failed because the IP " + ipAddress + " has already tried to reg a plugin in the last " + timeFrameIpBlocked + " mins. Last Access at "
												+ timeFormat.format(reg.getLastInfoUpdate()) + ". This request is for URL: " + url + " SiteName:" + siteName
												+ " PluginName:" + pluginName + " PluginType:" + PluginTypeBl.pluginTypeName(pluginType));
										throw new ErrorCodeException("PluginRegistration request failed", 403);
									}
									else if(reg.getLastInfoUpdate().after(minDateForThreeRegs))
									{
										numberOfRegistrationsInLastTimeFrame++;
									}
								}
								if(numberOfRegistrationsInLastTimeFrame >= 3)
								{
									Logger.logError("PluginRegistration request failed because the IP " + ipAddress
											+ " has already registered three plugin in the last hour. This request is for URL: " + url + " SiteName:"
											+ siteName + " PluginName:" + pluginName + " PluginType:" + PluginTypeBl.pluginTypeName(pluginType));
									throw new ErrorCodeException("PluginRegistration request failed", 403);
								}
							}
						}
						catch(Exception e)
						{
							Logger.logError("PluginRegistration request failed because the IP check failed.");
							// Any exception here, including the two rate-limit rejections above,
							// is reported as 503 rather than 403.
							throw new ErrorCodeException("Request failed because of there were too many request from this IP.", 503, e);
						}

						// Both password policies start from the organisation's default policy and
						// override a few limits. This first policy produces the password returned
						// to the caller.
						Long orgID = AccessChecker.getCurrentSession().getOrgId();
						PinTanAdmin pinAdmin = PinTanAdminDao.createDefaultPolicy(-1, orgID);
						pinAdmin.setMinPinLength(Integer.valueOf(14));
						pinAdmin.setAllowUpperCase(Boolean.FALSE);
						pinAdmin.setMinNumDigits(Integer.valueOf(2));
						pinAdmin.setMinNumLowerCase(Integer.valueOf(2));
						pinAdmin.setMinNumUpperCase(Integer.valueOf(2));
						String pinPassword = AccountService.generatePassword(pinAdmin);
						String pinTypeString = null;
						String[] pinGroups = null;
						// Maps the validated type to the account-name prefix and to the single
						// user group the new account joins. The default case cannot be reached
						// after the range check above.
						switch(pluginType)
						{
							case 1:
								pinTypeString = "ATLASSIAN";
								pinGroups = new String[]{"Atlassian Addons"};
								break;
							case 2:
								pinTypeString = "NEXTCLOUD";
								pinGroups = new String[]{"Nextcloud Addons"};
								break;
							case 3:
								pinTypeString = "SHIBBOLETH";
								pinGroups = new String[]{"Shibboleth Addons"};
								break;
							case 4:
								pinTypeString = "CUSTOM";
								pinGroups = new String[]{"Custom Addons"};
								break;
							case 5:
								pinTypeString = "TYPO3";
								pinGroups = new String[]{"Typo3 Addons"};
								break;
							case 6:
								pinTypeString = "ADFS";
								pinGroups = new String[]{"ADFS Addons"};
								break;
							case 7:
								pinTypeString = "KEYCLOAK";
								pinGroups = new String[]{"Keycloak Addons"};
								break;
							default:
								throw new ErrorCodeException("PluginRegistration request failed because plugintype is unknown.", 403);
						}

						try
						{
							// The steps run in a set order: the PIN account must exist before
							// roles go to its user ID and before the registration can reference
							// its PIN ID.
							PinAccountManager pinAccountManager = new PinAccountManager(appContext, this.getAuthContext());
							String pinAccountName;
							PinTanAdmin pinAdmin2 = PinTanAdminDao.createDefaultPolicy(-1, orgID);
							pinAdmin2.setMinPinLength(Integer.valueOf(12));
							pinAdmin2.setMinNumDigits(Integer.valueOf(2));
							pinAdmin2.setMinNumUpperCase(Integer.valueOf(2));
							pinAdmin2.setOtpEmailRenewAlwys(Boolean.TRUE);
							pinAdmin2.setAllowDigits(Boolean.FALSE);
							pinAdmin2.setAllowLowerCase(Boolean.TRUE);
							pinAdmin2.setAllowUpperCase(Boolean.FALSE);
							// A second policy generates a random name suffix, and the loop draws
							// again until no account with that name exists in the organisation.
							do
							{
								String accountNamePassword = AccountService.generatePassword(pinAdmin2);
								pinAccountName = "PLUGIN_" + pinTypeString + "_" + accountNamePassword;
							}
							while(pinAccountManager.existsPinAccount(conn, orgID, pinAccountName));
							OrgDao orgDao = new OrgDao(appContext, this.getAuthContext());
							// The org short name comes from the effective org ID, while the
							// account is created under the session's org ID.
							String org = orgDao.getOrgShortName(conn, this.getEffectiveOrgId());
							CreateAccountRequest cac = new CreateAccountRequest();
							cac.setPin(pinPassword);
							cac.setAccount(pinAccountName);
							cac.setOrgShortName(org);
							PinResponse res = pinAccountManager.createPinAccount(conn, AccessChecker.getCurrentSession(), orgID, cac);
							// A nonzero status stops here, before group assignment and before any
							// registration row is inserted.
							if(res.getStatusCode() != 0)
							{
								throw new ErrorCodeException("PluginRegistration request failed because the StatusCode in ResCreateAccount is " + res.getStatusCode() + " and StatusMsg is " + res.getStatusMsg(), 403);
							}
							Logger.logVerbose("Created PIN Account '" + pinAccountName + "'");
							Long pinID = res.getPin().getId();
							UserRoleDao2 userRoleDao = new UserRoleDao2(appContext, this.getAuthContext());
							SecSignIdMemberRequest sureq = new SecSignIdMemberRequest();
							sureq.setUserIdId(res.getPin().getUserIdId().intValue());
							sureq.setUserGroupNames(pinGroups);
							SignatureUnitResponse res2 = userRoleDao.updateUserRoles(conn, sureq);
							// A failed role update also stops before the registration row is
							// written, although the PIN account was already created.
							if(res2.getStatusCode() != 0)
							{
								throw new ErrorCodeException("PluginRegistration request failed because the StatusCode in ResUpdateUserRole is " + res2.getStatusCode() + " and StatusMsg is " + res2.getStatusMsg(), 403);
							}
							Logger.logVerbose("Added PIN Account to UserGroup '" + pinGroups[0] + "'");
							PluginReg pluginReg = new PluginReg();
							pluginReg.setDateCreated(date);
							pluginReg.setIpAddress(ipAddress);
							pluginReg.setPinId(pinID);
							pluginReg.setPluginTypeId(Long.valueOf(pluginType));
							pluginReg.setPluginName(pluginName);
							pluginReg.setSiteName(siteName);
							pluginReg.setUrl(url);
							// The registration row is written last and records the creation date,
							// client address, type and the new PIN ID.
							pluginRegBl.insert(pluginReg, conn);
							Logger.logVerbose("Registered Plugin for URL '" + url + "' and siteName '" + siteName + "' and plugin '" + pluginName + "' of type " + PluginTypeBl.pluginTypeName(pluginType));
							resultMap = new HashMap<>();
							// The response returns the generated account name together with the
							// plain password produced earlier.
							resultMap.put("accountName", pinAccountName);
							resultMap.put("password", pinPassword);
						}
						catch(Exception e)
						{
							// Every failure in the creation steps, including nonzero statuses,
							// becomes a generic 403 with the cause attached.
							Logger.logError("PluginRegistration request failed because the creation of the pin account has failed.");
							throw new ErrorCodeException("PluginRegistration request failed", 403, e);
						}
					}
				}
			}
		}
	}

}
