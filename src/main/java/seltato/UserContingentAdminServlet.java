/*
 * Serves the administration of user contingents (sets of contingent packages managed by one user
 * or owned by one tenant) over REST and renders the result as HTML. A GET request fills the shared
 * resultMap with one of four things: a user type list, a template list, the tenant list, or one
 * contingent's details with its packages. getTemplateBuilder later reads that map to choose and
 * fill an HTML pattern. A POST request creates packages, deactivates or renews them, or edits
 * tenant user limits, and the create paths first call resolveContingent to find or create the
 * target contingent. A PUT request deletes a single package or a whole contingent, and every write
 * path checks that the affected organisation is the effective one or a direct child of it.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Org;
import welroren.bo.OrgRestriction;
import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.CntngntUserType;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntPckg;

/**
 * Keeps no fields of its own: resultMap, accessChecker and allowedMethods are inherited, and
 * resultMap carries data from executeGet to getTemplateBuilder within one request.
 */
public class UserContingentAdminServlet
    extends RestRequestHandler
{
@Override
protected Set<Integer> getAllowedMethods()
	{
	// Returns the inherited allowedMethods set unchanged, so which HTTP methods reach the execute
	// methods below is decided outside this class.
	return allowedMethods;
	}

@Override
protected void executeGet(AppContext appContext, Connection con)
	throws SQLException, StatusException, ErrorCodeException
	{
	// The four session checks run in this order because each later one dereferences the value
	// checked before it; a missing session fails with NullPointerException before any permission
	// check.
	Objects.requireNonNull(this.accessChecker, "Session is null.");
	Objects.requireNonNull(this.accessChecker.getLoggedInSecSignId(), "LoggedIn SecSign ID in session is null.");
	Objects.requireNonNull(this.accessChecker.getUserId(), "UserId in session is null.");
	Objects.requireNonNull(this.accessChecker.getUserId().getId(), "UserIdId in session is null.");

	UserContingentDao userContingentDao = BusinessLogicRegistry.getInstance(UserContingentDao.class);
	ContingentAssignService contingentAssignService = BusinessLogicRegistry.getInstance(ContingentAssignService.class);
	ContingentPackageService contingentPackageService = BusinessLogicRegistry.getInstance(ContingentPackageService.class);

	// A single getUserContingent permission covers every GET variant, including the plain type and
	// template lists, so it is checked before any branch.
	if (!this.accessChecker.hasAccess("welroren.secsignid.rest.v2.UserContingent.getUserContingent", appContext, con))
		{
		throw new ErrorCodeException("User '" + this.accessChecker.getCurrentUserName() + "' is not allowed to get user contingents.", 403);
		}

	// Returns the list of all user types
	if (getParamCount() == 1 && "usertypelist".equalsIgnoreCase(getParam(0)))
		{
		// DAO failures of the list builders become a 500 error; the early return leaves resultMap
		// holding only the list key.
		try
			{
			this.resultMap = buildUserTypeList();
			}
		catch (DaoException e)
			{
			throw new ErrorCodeException("Can't get user type list", 500, e);
			}
		return;
		}

	// Returns the list of all templates
	if (getParamCount() == 1 && "templatelist".equalsIgnoreCase(getParam(0)))
		{
		try
			{
			// The template list holds only templates that have no user type, sorted by their order
			// value; see buildTemplateList.
			this.resultMap = buildTemplateList();
			}
		catch (DaoException e)
			{
			throw new ErrorCodeException("Can't get user type list", 500, e);
			}
		return;
		}

	// Without a user or tenant the list of tenants is returned
	if (!hasParameter("username") && !hasParameter("tenantId"))
		{
		// The "tenants" key is the marker getTemplateBuilder checks to choose the no-user-selected
		// page instead of the details page.
		this.resultMap = new HashMap<>();
		// Tenants are the direct child organisations of the effective organisation, which matches
		// the parent check in isChildOrg used by the write paths.
		List<Org> tenants = BusinessLogicRegistry.getInstance(OrgDao.class).getChildOrgs(getEffectiveOrgId(), con);
		this.resultMap.put("tenants", tenants);
		return;
		}

	// When both username and tenantId are given, the username branch wins and tenantId is ignored.
	this.resultMap = new HashMap<>();

	SecSignID managerSecSignID = null;
	UserContingent userContingent;
	if (hasParameter("username"))
		{
		managerSecSignID = findSecSignId(getParameter("username"), true, appContext, con);
		userContingent = userContingentDao.findBySecSignId(managerSecSignID, con);
		// tenantid is stored as an empty string rather than left out because getTemplateBuilder
		// calls toString on it unconditionally.
		this.resultMap.put("managerusername", managerSecSignID.getUserName());
		this.resultMap.put("tenantid", "");

		// If no user contingent exists for this user, check if the user is assigned to a user contingent anyway...
		if (userContingent == null)
			{
			// A user with no contingent of their own may still be a member of someone else's; that
			// case is refused with 403, naming the managing user. For example, user A assigned to
			// a contingent administered by B gets an error naming B.
			UsrCntngntAssign usrCntngntAssign = contingentAssignService.findAssignByUserId(managerSecSignID.getUserIdId(), con);
			if (usrCntngntAssign != null)
				{
				UserContingent existingContingent = userContingentDao.findById(usrCntngntAssign.getUserContingentId(), con);
				SecSignID existingManagerSecSignId = getSecSignIdForUser(existingContingent.getAdmin(), appContext, con);
				throw new ErrorCodeException("Can't create a user contingent for " + getParameter("username")
					+ " because it is already assigned to a user contingent managed by " + existingManagerSecSignId.getUserName(), 403);
				}
			}
		}
	else
		{
		// The tenant branch reads the parameter "tenantId", while the POST handlers read
		// "tenantid".
		Long tenantId = getLongValue("tenantId");
		this.resultMap.put("tenantid", tenantId);
		// The literal "Tenant" fills the %username% placeholder of the details page in place of a
		// manager name.
		this.resultMap.put("managerusername", "Tenant");
		OrgRestrictionDao restrictDao = BusinessLogicRegistry.getInstance(OrgRestrictionDao.class);
		OrgRestriction restriction = restrictDao.getRestriction(tenantId, con);
		// A null maximum means the tenant restriction sets no number; the translated text for the
		// given key is then shown instead of a count.
		if (restriction.getMaxSecSignUsers() == null)
			{
			this.resultMap.put("maxsecsignusersstring", getTranslatedText("71000566"));
			}
		else
			{
			this.resultMap.put("maxsecsignusersstring", restriction.getMaxSecSignUsers());
			}
		// Only this branch stores currentsecsignusers, and getTemplateBuilder uses that key's
		// presence to decide whether to show the SecSign ID counts.
		this.resultMap.put("currentsecsignusers",
						   new UserIdService2(appContext, getAuthContext()).countActiveSecSignIds(tenantId, con));

		// For a tenant, a missing contingent is not an error; the page is rendered with
		// usercontingentexists set to false.
		userContingent = userContingentDao.findByTenantId(tenantId, con);
		}

	if (userContingent != null)
		{
		this.resultMap.put("usercontingentexists", Boolean.TRUE);
		this.resultMap.put("usercontingentid", userContingent.getId());

		// The translated text is handed to toPackageMaps together with true; the resulting maps
		// must hold String values, because renderPackages casts each value to String.
		String statusDeactivatedString = getTranslatedText("71000566");
		List<Map<String, Object>> packages = contingentPackageService.toPackageMaps(userContingent.getUserContingentId(),
																					statusDeactivatedString, true, con);
		this.resultMap.put("packages", packages);
		}
	else
		{
		this.resultMap.put("usercontingentexists", Boolean.FALSE);
		// An empty list is stored rather than no key, since getTemplateBuilder passes the
		// "packages" value straight to renderPackages.
		this.resultMap.put("packages", new ArrayList<Map<String, Object>>());
		}
	}

@Override
protected void executePost(AppContext appContext, Connection con)
	throws SQLException, StatusException, ErrorCodeException
	{
	Objects.requireNonNull(this.accessChecker, "Session is null.");
	Objects.requireNonNull(this.accessChecker.getLoggedInSecSignId(), "LoggedIn SecSign ID in session is null.");
	Objects.requireNonNull(this.accessChecker.getUserId(), "UserId in session is null.");
	Objects.requireNonNull(this.accessChecker.getUserId().getId(), "UserIdId in session is null.");

	// Each POST action needs redirect mode, an exact path parameter count and a case-insensitive
	// action name; a request that matches none of them returns without doing anything.
	if (isRedirectEnabled() && getParamCount() == 1 && "Create".equalsIgnoreCase(getParam(0)))
		{
		createPackage(appContext, con);
		return;
		}

	if (isRedirectEnabled() && getParamCount() == 1 && "CreateUserType".equalsIgnoreCase(getParam(0)))
		{
		createUserTypePackage(appContext, con);
		return;
		}

	if (isRedirectEnabled() && getParamCount() == 1 && "CreateOneTime".equalsIgnoreCase(getParam(0)))
		{
		createOneTimePackage(appContext, con);
		return;
		}

	if (isRedirectEnabled() && getParamCount() == 2 && "Deactivate".equalsIgnoreCase(getParam(0)))
		{
		deactivatePackage(appContext, con);
		return;
		}

	if (isRedirectEnabled() && getParamCount() == 2 && "Renew".equalsIgnoreCase(getParam(0)))
		{
		renewPackage(appContext, con);
		return;
		}

	// Only this action checks its permission here; the other actions check permissions inside
	// their own methods.
	if (isRedirectEnabled() && getParamCount() == 1 && "EditTenantUserRestri".equalsIgnoreCase(getParam(0)))
		{
		if (!this.accessChecker.hasAccess("welroren.secsignid.rest.v2.UserContingent.updateUserContingent", appContext, con))
			{
			throw new ErrorCodeException("User '" + this.accessChecker.getCurrentUserName() + "' is not allowed to update user contingents.", 403);
			}
		Long restriTenantId = getLongValue("tenantid");
		// A null tenant id passes this check but then fails the null check in
		// editTenantUserRestrictions, which reads the same parameter again.
		if (restriTenantId != null && !isChildOrg(restriTenantId, con))
			{
			throw new ErrorCodeException("Organisation " + restriTenantId + " is not a tenant of " + getEffectiveOrgId(), 403);
			}
		editTenantUserRestrictions();
		return;
		}
	}

/**
 * Renews an invoice-subscription package by creating a new package from the single matching
 * inactive template, starting where the old one ends if that is still in the future. For orgs that
 * are not tenants, it then reassigns the contingent admin's user groups for the package's user
 * type.
 */
private final void renewPackage(AppContext appContext, Connection con) throws ErrorCodeException, SQLException, StatusException
	{
	if (!this.accessChecker.hasAccess("welroren.secsignid.rest.v2.UserContingent.updateUserContingent", appContext, con))
		{
		throw new ErrorCodeException("User '" + this.accessChecker.getCurrentUserName() + "' is not allowed to update user contingents.", 403);
		}

	Long packageId = getParamLong(1);
	Objects.requireNonNull(packageId, "Cant renew package because the id is null");

	ContingentPackageService contingentPackageService = BusinessLogicRegistry.getInstance(ContingentPackageService.class);
	UsrCntngntPckg oldPckg = contingentPackageService.findById(packageId, con);
	Objects.requireNonNull(oldPckg, "Cant renew package because the oldPckg is null");
	// Ownership rule shared with deactivate and delete: the package's org must equal the effective
	// org or be a direct child of it.
	if (!getEffectiveOrgId().equals(oldPckg.getOrgId()) && !isChildOrg(oldPckg.getOrgId(), con))
		{
		throw new ErrorCodeException("Can't renew package " + packageId + " because it belongs to organisation " + oldPckg.getOrgId(), 403);
		}
	// The constant is the receiver of equals, so a package with a null pay type fails with
	// NullPointerException here instead of being reported as the wrong type.
	if (!oldPckg.getCntngntPayTypeId().equals(CntngntPayTypeDao.INVOICE_SUBSCRIPTION))
		{
		throw new ErrorCodeException("Can't renew package because it's not of type invoice subscription");
		}

	try
		{
		// Exactly one inactive template may exist for the user type within the effective org; zero
		// or several make the renewal fail with 500, and the message reports the count found.
		List<CntngntTemplate> allTemplates = SecPkiSessionRegistry.getInstance().getCntngntTemplateDao().findInactiveByUserType(oldPckg.getCntngntUserTypeId(), getEffectiveOrgId());
		if (allTemplates.size() != 1)
			{
			throw new ErrorCodeException("There are " + allTemplates.size() + " invoice subscription templates for usertype id " + oldPckg.getCntngntUserTypeId(), 500);
			}
		CntngntTemplate cntngntTemplate = allTemplates.get(0);

		Date fromDate = new Date();
		// Chains renewals. If the old package is still valid for another 10 days, the new one
		// starts at that end date instead of today, so renewing twice does not create overlapping
		// periods.
		if (oldPckg.getNotValidAfter().after(fromDate)) // Package was already renewed
			{
			fromDate = oldPckg.getNotValidAfter();
			}

		// The new package keeps the old name, org, user type quantity and contingent, and is
		// recorded as created by the session user.
		ContingentPackageService.createPackage(cntngntTemplate,
											   oldPckg.getName(),
											   null,
											   getSessionUserId(),
											   oldPckg.getOrgId(),
											   null,
											   null,
											   null,
											   oldPckg.getUserTypeQuantity(),
											   oldPckg.getUserContingentId(),
											   fromDate,
											   con);
		}
	catch (DaoException e)
		{
		throw new ErrorCodeException("Can't renew package", 500, e);
		}

	// Group assignment happens only when the package's org is not a cached tenant; in that case
	// the contingent is a user contingent whose admin gets the groups.
	if (!OrgDao.isTenantCached(oldPckg.getOrgId()))
		{
		Logger.logInfo("Assigning user groups to user");
		Long userId = null;
		UserContingentDao contingenctDao = BusinessLogicRegistry.getInstance(UserContingentDao.class);
		UserContingent contingent = contingenctDao.findById(oldPckg.getUserContingentId(), con);
		userId = contingent.getAdmin();

		ContingentUserTypeManager userGroupService = SecPkiSessionRegistry.getInstance().getContingentUserTypeManager();
		try
			{
			userGroupService.assignUserContingent(userId, oldPckg.getCntngntUserTypeId(), oldPckg.getOrgId());
			}
		catch (LookupException | DaoException e)
			{
			throw new ErrorCodeException("Can't add user groups to new user", 500, e);
			}
		}
	}

/**
 * Flips the deactivated state of one package, so sending the same request twice restores the
 * original state; the package id comes from the second path parameter.
 */
private final void deactivatePackage(AppContext appContext, Connection con) throws ErrorCodeException
	{
	if (!this.accessChecker.hasAccess("welroren.secsignid.rest.v2.UserContingent.updateUserContingent", appContext, con))
		{
		throw new ErrorCodeException("User '" + this.accessChecker.getCurrentUserName() + "' is not allowed to update user contingents.", 403);
		}

	Long packageId = getParamLong(1);
	Objects.requireNonNull(packageId, "Cant deactivate package because the id is null");

	ContingentPackageService contingentPackageService = BusinessLogicRegistry.getInstance(ContingentPackageService.class);
	try
		{
		UsrCntngntPckg pckg = contingentPackageService.findById(packageId, con);
		if (pckg != null && !getEffectiveOrgId().equals(pckg.getOrgId()) && !isChildOrg(pckg.getOrgId(), con))
			{
			throw new ErrorCodeException("Can't deactivate package " + packageId + " because it belongs to organisation " + pckg.getOrgId(), 403);
			}
		// BoException, SQLException and StatusException from lookup or toggle all become a 500,
		// while the 403 thrown inside the try propagates unchanged.
		contingentPackageService.toggleDeactivated(packageId, con);
		}
	catch (BoException | SQLException | StatusException e2)
		{
		throw new ErrorCodeException("Can't deactivate/Activate package", 500, e2);
		}
	}

/**
 * Adds a package built from one template, with quantity 1 and the template's name, to the
 * contingent of the given user or tenant, creating that contingent when needed.
 */
private final void createOneTimePackage(AppContext appContext, Connection con) throws SQLException, ErrorCodeException, StatusException
	{
	if (!this.accessChecker.hasAccess("welroren.secsignid.rest.v2.UserContingent.updateUserContingent", appContext, con))
		{
		throw new ErrorCodeException("User '" + this.accessChecker.getCurrentUserName() + "' is not allowed to update user contingents.", 403);
		}

	Long cntngntTemplateId = getLongValue("cntngnttemplateid");
	Objects.requireNonNull(cntngntTemplateId, "Can't add package because cntngnttemplateid is null");
	String username = getParameter("username");
	Long tenantId = getLongValue("tenantid");

	// The target org is the tenant when tenantid is given and otherwise the effective org;
	// resolveContingent and the new package both use it.
	Long orgId = getEffectiveOrgId();
	if (tenantId != null)
		{
		orgId = tenantId;
		}
	Long userContingentId = resolveContingent(appContext, con, username, tenantId, orgId);

	CntngntTemplateService cntngntTemplateDao = SecPkiSessionRegistry.getInstance().getCntngntTemplateDao();
	try
		{
		CntngntTemplate template = cntngntTemplateDao.findById(cntngntTemplateId);
		String packageName = template.getName();
		// Passes null as the start date, unlike renewPackage, which passes a computed start.
		ContingentPackageService.createPackage(template,
											   packageName,
											   null,
											   getSessionUserId(),
											   orgId,
											   null,
											   null,
											   null,
											   1,
											   userContingentId,
											   null,
											   con);
		}
	catch (DaoException e)
		{
		throw new ErrorCodeException("Can't insert one time package", 500, e);
		}
	}

/**
 * Creates one package per inactive template of the chosen user type, each named after the type and
 * sized by quantity. For a user (no tenant), it also records the user type in the payment info and
 * assigns the type's user groups.
 */
private final void createUserTypePackage(AppContext appContext, Connection con) throws SQLException, ErrorCodeException, StatusException
	{
	if (!this.accessChecker.hasAccess("welroren.secsignid.rest.v2.UserContingent.updateUserContingent", appContext, con))
		{
		throw new ErrorCodeException("User '" + this.accessChecker.getCurrentUserName() + "' is not allowed to update user contingents.", 403);
		}

	Long cntngntUserTypeId = getLongValue("cntngntusertypeid");
	Objects.requireNonNull(cntngntUserTypeId, "Can't add package because cntngntUserTypeId is null");
	Integer quantity = getIntValue("quantity");
	Objects.requireNonNull(quantity, "Can't add package because quantity is null");
	String username = getParameter("username");
	Long tenantId = getLongValue("tenantid");

	Long orgId = getEffectiveOrgId();
	if (tenantId != null)
		{
		orgId = tenantId;
		}
	// The contingent is resolved, and possibly created, before the user type checks below run.
	Long userContingentId = resolveContingent(appContext, con, username, tenantId, orgId);

	CntngntUserTypeService cntngntUserTypeDao = SecPkiSessionRegistry.getInstance().getCntngntUserTypeDao();
	CntngntTemplateService cntngntTemplateDao = SecPkiSessionRegistry.getInstance().getCntngntTemplateDao();
	PaymentUserInfoDao paymentUserInfoDao = SecPkiSessionRegistry.getInstance().getPaymentUserInfoDao();

	CntngntUserType type;
	List<CntngntTemplate> templates;
	try
		{
		type = cntngntUserTypeDao.findById(cntngntUserTypeId);
		templates = cntngntTemplateDao.findInactiveByUserType(cntngntUserTypeId, getEffectiveOrgId());

		// Two main-org rules: a TenantAdmin user type is refused when no tenant is given, and so
		// is a quantity above 1. For example, tenantid absent with quantity 2 is rejected, while
		// quantity 1 passes.
		if ((tenantId == null) && (cntngntUserTypeDao.isTenantAdmin(cntngntUserTypeId))) // Only allow TenantAdmin on tenants
			{
			throw new ErrorCodeException("Can't set TenantAdmin user type on the main org");
			}
		if (tenantId == null && quantity > 1) // Only allow one user on the main tenant
			{
			throw new ErrorCodeException("Can't set more than one user type on the main org");
			}
		}
	catch (DaoException e)
		{
		throw new ErrorCodeException("Can't get user type with id " + cntngntUserTypeId, 500, e);
		}

	// With no matching templates the loop creates nothing, but the user-type steps below still run
	// for a main-org user.
	for (CntngntTemplate template : templates)
		{
		// These packages record the creator as the logged-in SecSign ID's user id, not the session
		// UserId used by createPackage.
		Long userId = accessChecker.getSecSignIdBo().getUserIdId();
		ContingentPackageService.createPackage(template, type.getName(), null, userId, orgId, null, null, null, quantity, userContingentId, null, con);
		}

	if (tenantId == null)
		{
		// username cannot be null here: with tenantId null, resolveContingent has already thrown
		// unless a username was given.
		SecSignID secSignID = getSecSignId(username, orgId, true, appContext, con);

		Logger.logInfo("Setting PaymentUserInfo.cntngntUserTypeId for this user to " + cntngntUserTypeId);
		try
			{
			// The payment info and the user groups are both keyed by the effective org, even
			// though orgId equals it in this branch.
			paymentUserInfoDao.setUserType(cntngntUserTypeId, secSignID.getUserIdId(), getEffectiveOrgId());
			}
		catch (DaoException e)
			{
			throw new ErrorCodeException("Can't set payment user info", 500, e);
			}

		Logger.logInfo("Assigning user groups to user");
		ContingentUserTypeManager userGroupService = SecPkiSessionRegistry.getInstance().getContingentUserTypeManager();
		try
			{
			userGroupService.assignUserContingent(secSignID.getUserIdId(), cntngntUserTypeId, getEffectiveOrgId());
			}
		catch (LookupException | DaoException e)
			{
			throw new ErrorCodeException("Can't add user groups to new user", 500, e);
			}
		}
	}

/**
 * Adds a one-time package whose counters and flags come from request parameters. It does no
 * permission check itself; resolveContingent requires create or update permission depending on
 * whether the contingent already exists.
 */
private final void createPackage(AppContext appContext, Connection con)
	throws ErrorCodeException, SQLException, StatusException
	{
	String username = getParameter("username");
	Long tenantId = getLongValue("tenantid");

	Long orgId = getEffectiveOrgId();
	if (tenantId != null)
		{
		orgId = tenantId;
		}
	// Must run before the package is built, because the package needs the contingent id, which may
	// be newly created.
	Long userContingentId = resolveContingent(appContext, con, username, tenantId, orgId);

	UsrCntngntPckg newPackage = buildPackageFromRequest();
	newPackage.setUserContingentId(userContingentId);
	newPackage.setOrgId(orgId);
	newPackage.setCreatedBy(this.accessChecker.getUserId().getId());
	newPackage.setDateCreated(new Date());

	ContingentPackageService contingentPackageService = BusinessLogicRegistry.getInstance(ContingentPackageService.class);
	try
		{
		// Any exception from insert, checked or not, is wrapped into an ErrorCodeException that
		// carries its message.
		contingentPackageService.insert(newPackage, con);
		}
	catch (Exception e)
		{
		throw new ErrorCodeException("Can't create new contingent package: " + e.getMessage(), e);
		}
	Logger.logInfo("Added package: " + newPackage);
	}

/**
 * Returns the id of the contingent for a user (tenantId null) or for a tenant, creating the
 * contingent if none exists. A user manager is also made a member of their own contingent, unless
 * they already belong to another one. Creating requires createUserContingent permission, and using
 * an existing contingent requires updateUserContingent.
 */
private final Long resolveContingent(AppContext appContext, Connection con, String username, Long tenantId, Long orgId)
	throws ErrorCodeException, SQLException, StatusException
	{
	// At least one target is required; the parse error names "username" even though a tenant id
	// would also satisfy this rule.
	if (username == null && tenantId == null)
		{
		throw parseParameterError("username");
		}

	UserContingentDao userContingentDao = BusinessLogicRegistry.getInstance(UserContingentDao.class);
	UserContingent userContingent;
	SecSignID managerSecSignID = null;
	Long managerUserIdId = null;

	if (tenantId == null)
		{
		managerSecSignID = getSecSignId(username, orgId, true, appContext, con);
		managerUserIdId = managerSecSignID.getUserIdId();

		userContingent = userContingentDao.findBySecSignId(managerSecSignID, con);
		}
	else
		{
		// Tenants must be direct children of the effective org; the effective org itself is not
		// accepted as a tenant here.
		if (!isChildOrg(tenantId, con))
			{
			throw new ErrorCodeException("Organisation " + tenantId + " is not a tenant of " + getEffectiveOrgId(), 403);
			}
		userContingent = userContingentDao.findByTenantId(tenantId, con);
		}

	Long userContingentId;
	if (userContingent == null)
		{
		if (!this.accessChecker.hasAccess("welroren.secsignid.rest.v2.UserContingent.createUserContingent", appContext, con))
			{
			throw new ErrorCodeException("User '" + this.accessChecker.getCurrentUserName() + "' is not allowed to create user contingents.", 403);
			}

		Logger.logVerbose("Creating new user contingent for " + (managerSecSignID != null ? "user \"" + managerSecSignID.getUserName() + "\"" : "tenant " + tenantId));
		userContingent = new UserContingent();
		// managerUserIdId stays null for a tenant contingent, so tenant contingents have no admin
		// user.
		userContingent.setAdmin(managerUserIdId);
		userContingent.setOrgId(orgId);
		userContingent.setDateCreated(new Date());
		userContingent.setCreatedBy(this.accessChecker.getUserId().getId());
		// New contingents start with confirmation required and a freshly generated invite code.
		userContingent.setConfirmRequired(Boolean.TRUE);
		userContingent.setInvitecode(userContingentDao.generateInviteCode(con));
		userContingent.setTenantId(tenantId);
		try
			{
			userContingentDao.insert(userContingent, con);
			}
		catch (Exception e)
			{
			throw new ErrorCodeException("Can't create new contingent: " + e.getMessage(), e);
			}

		// The id is read back from the object after insert, so insert is expected to set it.
		userContingentId = userContingent.getId();

		if (managerSecSignID != null)
			{
			ContingentAssignService contingentAssignService = BusinessLogicRegistry.getInstance(ContingentAssignService.class);
			UsrCntngntAssign existingAssign = contingentAssignService.findAssignByUserId(managerSecSignID.getUserIdId(), con);
			// A user can belong to only one contingent. If they already belong to another one, the
			// new contingent is still kept, but only a warning is logged and no membership is
			// added.
			if (existingAssign != null)
				{
				UserContingent existingContingent = userContingentDao.findById(existingAssign.getUserContingentId(), con);
				SecSignID existingManagerSecSignId = BusinessLogicRegistry.getInstance(SecSignIdBL.class).getByUserIdId(existingContingent.getAdmin(), con);
				Logger.logWarning("The user is already assigned to a user contingent (UserContingentId " + existingAssign.getUserContingentId() + ") managed by user \""
					+ existingManagerSecSignId.getUserName() + "\". A user can only be assigned to exactly one contingent. Will not assign the user to its own contingent.");
				}
			else
				{
				UsrCntngntAssign assign = new UsrCntngntAssign();
				assign.setUserIdID(managerSecSignID.getUserIdId());
				assign.setUserContingentId(userContingent.getUserContingentId());
				assign.setConfirmed(Boolean.TRUE);
				try
					{
					contingentAssignService.insert(assign, con);
					}
				catch (Exception e)
					{
					throw new ErrorCodeException("Can't insert user into new contingent: " + e.getMessage(), e);
					}
				}

			// The lookup result is not used here
			userContingentDao.findBySecSignId(managerSecSignID, con);
			}
		else
			{
			// The lookup result is not used here
			userContingentDao.findByTenantId(tenantId, con);
			}
		}
	else
		{
		if (!this.accessChecker.hasAccess("welroren.secsignid.rest.v2.UserContingent.updateUserContingent", appContext, con))
			{
			throw new ErrorCodeException("User '" + this.accessChecker.getCurrentUserName() + "' is not allowed to update user contingents.", 403);
			}

		Logger.logVerbose("Updating user contingent for " + (managerSecSignID != null ? "user \"" + managerSecSignID.getUserName() + "\"" : "tenant " + tenantId));
		userContingentId = userContingent.getId();

		if (managerSecSignID != null)
			{
			ContingentAssignService contingentAssignService = BusinessLogicRegistry.getInstance(ContingentAssignService.class);
			UsrCntngntAssign existingAssign = contingentAssignService.findAssignByUserId(managerSecSignID.getUserIdId(), con);
			// For an existing contingent, the manager is added only when they belong to no
			// contingent at all; an existing membership elsewhere is left unchanged and not
			// logged.
			if (existingAssign == null)
				{
				Logger.logInfo("The user is currently not assigned to any contingent so we assign him to his own contingent");
				UsrCntngntAssign assign = new UsrCntngntAssign();
				assign.setUserIdID(managerSecSignID.getUserIdId());
				assign.setUserContingentId(userContingentId);
				assign.setConfirmed(Boolean.TRUE);
				try
					{
					contingentAssignService.insert(assign, con);
					}
				catch (Exception e)
					{
					throw new ErrorCodeException("Can't insert user into new contingent: " + e.getMessage(), e);
					}
				}
			}
		}
	return userContingentId;
	}

/**
 * True only when the org exists and its parent is the effective org. An unknown id gives false,
 * and so does the effective org itself unless it is its own parent, which is why callers compare
 * against the effective org separately.
 */
private final boolean isChildOrg(Long orgId, Connection con) throws SQLException, StatusException, ErrorCodeException
	{
	Org org = BusinessLogicRegistry.getInstance(OrgDao.class).getOrg(orgId, con);
	return org != null && getEffectiveOrgId().equals(org.getParentOrgId());
	}

@Override
protected void executePut(AppContext appContext, Connection con)
	throws SQLException, StatusException, ErrorCodeException
	{
	Objects.requireNonNull(this.accessChecker, "Session is null.");
	Objects.requireNonNull(this.accessChecker.getLoggedInSecSignId(), "LoggedIn SecSign ID in session is null.");
	Objects.requireNonNull(this.accessChecker.getUserId(), "UserId in session is null.");
	Objects.requireNonNull(this.accessChecker.getUserId().getId(), "UserIdId in session is null.");

	// Delete a User Contingent Package
	if (isRedirectEnabled() && getParamCount() == 2 && getParam(0).equalsIgnoreCase("Package"))
		{
		if (!this.accessChecker.hasAccess("welroren.secsignid.rest.v2.UserContingent.deleteUserContingent", appContext, con))
			{
			throw new ErrorCodeException("User '" + this.accessChecker.getCurrentUserName() + "' is not allowed to delete user contingents.", 403);
			}

		Long packageId = Long.valueOf(getParam(1));

		Logger.logVerbose("Deleting UsrCntngntPckg wirh ID " + packageId);
		ContingentPackageService contingentPackageService = BusinessLogicRegistry.getInstance(ContingentPackageService.class);
		UsrCntngntPckg pckg = contingentPackageService.findById(packageId, con);
		// A package that is not found skips the ownership check and goes straight to
		// deletePackage.
		if (pckg != null && !getEffectiveOrgId().equals(pckg.getOrgId()) && !isChildOrg(pckg.getOrgId(), con))
			{
			throw new ErrorCodeException("Can't delete package " + packageId + " because it belongs to organisation " + pckg.getOrgId(), 403);
			}
		contingentPackageService.deletePackage(packageId, con);
		return;
		}

	// Delete a User Contingent for a SecSign ID or tenant
	if (!this.accessChecker.hasAccess("welroren.secsignid.rest.v2.UserContingent.deleteUserContingent", appContext, con))
		{
		throw new ErrorCodeException("User '" + this.accessChecker.getCurrentUserName() + "' is not allowed to delete user contingents.", 403);
		}

	// Any other PUT treats the first path parameter first as a SecSign ID name and, when no ID is
	// found, as a numeric tenant org id.
	SecSignID secSignID = findSecSignId(getParam(0), false, appContext, con);
	if (secSignID != null)
		{
		Logger.logVerbose("Deleting User Contingent for SecSign ID " + secSignID.getUserName());
		UserContingentDao userContingentDao = BusinessLogicRegistry.getInstance(UserContingentDao.class);
		// Deletes by admin user id, which removes the contingent that this user manages.
		userContingentDao.deleteByAdminId(secSignID.getUserIdId(), con);
		}
	else
		{
		OrgDao orgDao = BusinessLogicRegistry.getInstance(OrgDao.class);
		// A first parameter that is neither a known SecSign ID nor a number makes Long.valueOf
		// throw NumberFormatException; an unknown numeric org does nothing.
		Org org = orgDao.getOrg(Long.valueOf(getParam(0)), con);
		if (org != null)
			{
			// Only contingents of direct child tenants may be deleted; this error carries no
			// explicit status code, unlike the 403 errors elsewhere.
			if (!org.getParentOrgId().equals(getEffectiveOrgId()))
				{
				throw new ErrorCodeException("Can't delete user contingent of tenant " + getParam(0) + " because the parentorgid is " + org.getParentOrgId() + " and not " + getEffectiveOrgId());
				}

			Logger.logVerbose("Deleting User Contingent for Tenant " + org.getName());
			UserContingentDao userContingentDao = BusinessLogicRegistry.getInstance(UserContingentDao.class);
			userContingentDao.deleteByTenantId(org.getId(), con);
			}
		}
	}

/**
 * Builds an unsaved package from request parameters. Every counter, every unlimited flag and the
 * name are mandatory, and any missing one stops the build with a parse error naming that
 * parameter.
 */
private final UsrCntngntPckg buildPackageFromRequest() throws ErrorCodeException
	{
	UsrCntngntPckg newPackage = new UsrCntngntPckg();

	String simpleSig = getParameter("simpleSig");
	if (simpleSig == null)
		{
		throw parseParameterError("simpleSig");
		}
	// Long.valueOf throws NumberFormatException for non-numeric text such as "ten", and that
	// exception is not wrapped into an ErrorCodeException.
	newPackage.setSimpleSig(Long.valueOf(simpleSig));

	String advancedSig = getParameter("advancedSig");
	if (advancedSig == null)
		{
		throw parseParameterError("advancedSig");
		}
	newPackage.setAdvancedSig(Long.valueOf(advancedSig));

	String advancedSeal = getParameter("advancedSeal");
	if (advancedSeal == null)
		{
		throw parseParameterError("advancedSeal");
		}
	newPackage.setAdvancedSeal(Long.valueOf(advancedSeal));

	String qualifiedSealId = getParameter("qualifiedSealId");
	if (qualifiedSealId == null)
		{
		throw parseParameterError("qualifiedSealId");
		}
	newPackage.setQualifiedSealId(Long.valueOf(qualifiedSealId));

	String qualifiedSig = getParameter("qualifiedSig");
	if (qualifiedSig == null)
		{
		throw parseParameterError("qualifiedSig");
		}
	newPackage.setQualifiedSig(Long.valueOf(qualifiedSig));

	String qualifiedSeal = getParameter("qualifiedSeal");
	if (qualifiedSeal == null)
		{
		throw parseParameterError("qualifiedSeal");
		}
	newPackage.setQualifiedSeal(Long.valueOf(qualifiedSeal));

	String simpleRmtSig = getParameter("simpleRmtSig");
	if (simpleRmtSig == null)
		{
		throw parseParameterError("simpleRmtSig");
		}
	newPackage.setSimpleRmtSig(Long.valueOf(simpleRmtSig));

	String advancedRmtSig = getParameter("advancedRmtSig");
	if (advancedRmtSig == null)
		{
		throw parseParameterError("advancedRmtSig");
		}
	newPackage.setAdvancedRmtSig(Long.valueOf(advancedRmtSig));

	String qualifiedRmtSig = getParameter("qualifiedRmtSig");
	if (qualifiedRmtSig == null)
		{
		throw parseParameterError("qualifiedRmtSig");
		}
	newPackage.setQualifiedRmtSig(Long.valueOf(qualifiedRmtSig));

	String qualifiedRmtSeal = getParameter("qualifiedRmtSeal");
	if (qualifiedRmtSeal == null)
		{
		throw parseParameterError("qualifiedRmtSeal");
		}
	newPackage.setQualifiedRmtSeal(Long.valueOf(qualifiedRmtSeal));

	String identification = getParameter("identification");
	if (identification == null)
		{
		throw parseParameterError("identification");
		}
	newPackage.setIdentification(Long.valueOf(identification));

	String sms = getParameter("sms");
	if (sms == null)
		{
		throw parseParameterError("sms");
		}
	newPackage.setSms(Long.valueOf(sms));

	String ulSimpleSig = getParameter("ulSimpleSig");
	if (ulSimpleSig == null)
		{
		throw parseParameterError("ulSimpleSig");
		}
	// Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1" silently
	// become false instead of failing.
	newPackage.setUlSimpleSig(Boolean.valueOf(ulSimpleSig));

	String ulAdvancedSig = getParameter("ulAdvancedSig");
	if (ulAdvancedSig == null)
		{
		throw parseParameterError("ulAdvancedSig");
		}
	newPackage.setUlAdvancedSig(Boolean.valueOf(ulAdvancedSig));

	String ulAdvancedSeal = getParameter("ulAdvancedSeal");
	if (ulAdvancedSeal == null)
		{
		throw parseParameterError("ulAdvancedSeal");
		}
	newPackage.setUlAdvancedSeal(Boolean.valueOf(ulAdvancedSeal));

	String ulQualifiedSealId = getParameter("ulQualifiedSealId");
	if (ulQualifiedSealId == null)
		{
		throw parseParameterError("ulQualifiedSealId");
		}
	newPackage.setUlQualifiedSealId(Boolean.valueOf(ulQualifiedSealId));

	String ulQualifiedSig = getParameter("ulQualifiedSig");
	if (ulQualifiedSig == null)
		{
		throw parseParameterError("ulQualifiedSig");
		}
	newPackage.setUlQualifiedSig(Boolean.valueOf(ulQualifiedSig));

	String ulQualifiedSeal = getParameter("ulQualifiedSeal");
	if (ulQualifiedSeal == null)
		{
		throw parseParameterError("ulQualifiedSeal");
		}
	newPackage.setUlQualifiedSeal(Boolean.valueOf(ulQualifiedSeal));

	String ulSimpleRmtSig = getParameter("ulSimpleRmtSig");
	if (ulSimpleRmtSig == null)
		{
		throw parseParameterError("ulSimpleRmtSig");
		}
	newPackage.setUlSimpleRmtSig(Boolean.valueOf(ulSimpleRmtSig));

	String ulAdvancedRmtSig = getParameter("ulAdvancedRmtSig");
	if (ulAdvancedRmtSig == null)
		{
		throw parseParameterError("ulAdvancedRmtSig");
		}
	newPackage.setUlAdvancedRmtSig(Boolean.valueOf(ulAdvancedRmtSig));

	String ulQualifiedRmtSig = getParameter("ulQualifiedRmtSig");
	if (ulQualifiedRmtSig == null)
		{
		throw parseParameterError("ulQualifiedRmtSig");
		}
	newPackage.setUlQualifiedRmtSig(Boolean.valueOf(ulQualifiedRmtSig));

	String ulQualifiedRmtSeal = getParameter("ulQualifiedRmtSeal");
	if (ulQualifiedRmtSeal == null)
		{
		throw parseParameterError("ulQualifiedRmtSeal");
		}
	newPackage.setUlQualifiedRmtSeal(Boolean.valueOf(ulQualifiedRmtSeal));

	String ulIdentification = getParameter("ulIdentification");
	if (ulIdentification == null)
		{
		throw parseParameterError("ulIdentification");
		}
	newPackage.setUlIdentification(Boolean.valueOf(ulIdentification));

	String ulSms = getParameter("ulSms");
	if (ulSms == null)
		{
		throw parseParameterError("ulSms");
		}
	newPackage.setUlSms(Boolean.valueOf(ulSms));

	String name = getParameter("name");
	if (name == null)
		{
		throw parseParameterError("name");
		}
	newPackage.setName(name);

	// Packages from this path are always one-time payment with unlimited runtime, active, and for
	// a single user.
	newPackage.setRuntime(CntngntRuntimeDao.UNLIMITED_RUNTIME);
	newPackage.setCntngntPayTypeId(CntngntPayTypeDao.ONE_TIME_PAYMENT);
	newPackage.setDeactivated(Boolean.FALSE);
	newPackage.setUserTypeQuantity(1);

	try
		{
		// A missing or empty end date defaults to a fixed far-future date, so such a package does
		// not expire in practice.
		String s = getParameter("notValidAfter");
		if (s != null && !s.isEmpty())
			{
			newPackage.setNotValidAfter(parseDate(s));
			}
		else
			{
			newPackage.setNotValidAfter(parseDate("31.12.9999 00:00:00"));
			}
		}
	catch (ParseException e1)
		{
		throw new ErrorCodeException("Can't parse after date", e1);
		}

	try
		{
		// A missing or empty start date defaults to the moment of the request, so the package is
		// valid immediately.
		String s = getParameter("notValidBefore");
		if (s != null && !s.isEmpty())
			{
			newPackage.setNotValidBefore(parseDate(s));
			}
		else
			{
			newPackage.setNotValidBefore(new Date());
			}
		}
	catch (ParseException e1)
		{
		throw new ErrorCodeException("Can't parse before date", e1);
		}

	return newPackage;
	}

/**
 * Returns a map with the single key "usertypelist", whose value lists one {id, name} map per user
 * type of the effective org, in DAO order.
 */
private final Map<String, Object> buildUserTypeList() throws ErrorCodeException, DaoException
	{
	CntngntUserTypeService typeList = SecPkiSessionRegistry.getInstance().getCntngntUserTypeDao();
	List<CntngntUserType> list = typeList.findByOrgId(getEffectiveOrgId());

	Map<String, Object> result = new LinkedHashMap<>();
	List<Object> templates = new LinkedList<>();
	for (CntngntUserType e : list)
		{
		Map<String, Object> m = new HashMap<>();
		m.put("id", e.getId());
		m.put("name", e.getName());
		templates.add(m);
		}
	result.put("usertypelist", templates);

	return result;
	}

private final Map<String, Object> buildTemplateList() throws ErrorCodeException, DaoException
	{
	CntngntTemplateService templateService = SecPkiSessionRegistry.getInstance().getCntngntTemplateDao();
	List<CntngntTemplate> allTemplates = templateService.findByOrgId(getEffectiveOrgId());
	// Keeps only templates without a user type, sorted ascending by orderby, with null counted as
	// 0. For example, orderby values 5, null and 2 come out as null, 2, 5.
	allTemplates = allTemplates.stream().filter(t -> t.getCntngntUserTypeId() == null)
		.sorted((a, b) -> (a.getOrderby() != null ? a.getOrderby().intValue() : 0) - (b.getOrderby() != null ? b.getOrderby().intValue() : 0)) // Sort by orderby field
		.collect(Collectors.toList());

	Map<String, Object> result = new LinkedHashMap<>();
	List<Object> templates = new LinkedList<>();
	for (CntngntTemplate e : allTemplates)
		{
		Map<String, Object> m = new HashMap<>();
		m.put("id", e.getId());
		m.put("name", e.getName());
		templates.add(m);
		}
	result.put("templatelist", templates);

	return result;
	}

/**
 * Sets per-user-type maximum counts for one tenant from request parameters named exactly after
 * each user type, where an absent or non-integer value means no limit.
 */
private final void editTenantUserRestrictions() throws ErrorCodeException
	{
	Long tenantId = getLongValue("tenantid");
	Objects.requireNonNull(tenantId, "Can't update tenant user restriction from request data as the tenantId is null");
	CntngntUserTypeService cntngntUserTypeDao = SecPkiSessionRegistry.getInstance().getCntngntUserTypeDao();
	TenantUserRestriDao tenantUserRestriDao = SecPkiSessionRegistry.getInstance().getTenantUserRestriDao();

	try
		{
		// The two flags show whether the request mixed set and unset limits across all user types.
		boolean setOurLimit = false, unsetOurLimit = false;
		List<CntngntUserType> allUserTypes = cntngntUserTypeDao.findByOrgId(getEffectiveOrgId());
		for (CntngntUserType k : allUserTypes)
			{
			Integer count = getIntValue(k.getName());
			if (count == null)
				{
				unsetOurLimit = true;
				}
			else
				{
				setOurLimit = true;
				}

			// Each type is written in the first pass, including null for types without a value.
			tenantUserRestriDao.updateMaxCount(tenantId, k.getId(), count);
			}

		// Limits apply to all types or to none. For example, with types A, B and C and a request
		// of A=5, B=3 and C missing, the first pass writes 5, 3 and null, and this pass turns C
		// into 0. If every type is missing, all stay null.
		if (unsetOurLimit && setOurLimit)
			{
			Logger.logInfo("Some limits are not set while others are set. In this case we set all not set limits to 0, as restrictions apply to all user types or none");
			for (CntngntUserType k : allUserTypes)
				{
				Integer count = getIntValue(k.getName());
				if (count == null)
					{
					tenantUserRestriDao.updateMaxCount(tenantId, k.getId(), Integer.valueOf(0));
					}
				}
			}
		}
	catch (DaoException e)
		{
		throw new ErrorCodeException("Cant update tenantuserrestri", 500, e);
		}
	}

/**
 * Renders resultMap into HTML: the tenant selection page when "tenants" is present, and otherwise
 * the contingent details page. Either way, it expects executeGet to have filled the map.
 */
@Override
public StringBuilder getTemplateBuilder()
	{
	if (this.resultMap.containsKey("tenants"))
		{
		StringBuilder usercontingenttemplate = getPatternText("pattern/pattern_user_contingent_admin_no_user_selected.html");
		List<Org> tenants = (List<Org>)this.resultMap.get("tenants");

		StringBuilder tenanttext = new StringBuilder();
		// Tenant names are HTML-escaped; ids are appended as they are, since they come from
		// Org.getId.
		for (Org t : tenants)
			{
			tenanttext.append("<option value=\"")
				.append(t.getId())
				.append("\">")
				.append(StringUtils.escapeHtml(t.getName()))
				.append("</option>");
			}

		Map<String, String> m = new HashMap<>();
		m.put("%tenant-options%", tenanttext.toString());

		StringUtils.fillPlaceholders(usercontingenttemplate, m, false);
		return usercontingenttemplate;
		}

	StringBuilder usercontingenttemplate = getPatternText("pattern/pattern_user_contingent_admin_details.html");

	List<Map<String, Object>> packages = (List<Map<String, Object>>)this.resultMap.get("packages");
	StringBuilder packagetext = renderPackages(packages, true);

	Map<String, String> mainMap = new HashMap<>();
	mainMap.put("%username%", (String)this.resultMap.get("managerusername"));
	// Only the tenant view stores currentsecsignusers, and it always stores maxsecsignusersstring
	// together with it, so both are read under the same check.
	if (this.resultMap.containsKey("currentsecsignusers"))
		{
		mainMap.put("%currentsecsignusers%", this.resultMap.get("currentsecsignusers").toString());
		mainMap.put("%maxsecsignusersstring%", this.resultMap.get("maxsecsignusersstring").toString());
		}
	else
		{
		// the limit of SecSign IDs is a tenant's: a user's contingent has none to show
		mainMap.put("%currentsecsignusers%", "");
		mainMap.put("%maxsecsignusersstring%", "");
		}
	// This works for both views because the user branch stores an empty string and the tenant
	// branch stores the tenant id.
	mainMap.put("%tenantid%", this.resultMap.get("tenantid").toString());
	mainMap.put("%exists%", this.resultMap.get("usercontingentexists").toString());
	if (this.resultMap.containsKey("usercontingentid"))
		{
		// The cast expects the contingent's getId to return a Long, as the GET branch stores it
		// unchanged.
		mainMap.put("%usercontingentid%", ((Long)this.resultMap.get("usercontingentid")).toString());
		}
	else
		{
		mainMap.put("%usercontingentid%", "");
		}
	mainMap.put("%user-contingent-packages%", packagetext.toString());

	StringUtils.fillPlaceholders(usercontingenttemplate, mainMap, false);
	return usercontingenttemplate;
	}

/**
 * Concatenates one filled package pattern per package map and, when withAdminButtons is set,
 * appends the admin button pattern after each one; the only caller here passes true.
 */
@NotNull
private final StringBuilder renderPackages(@NotNull List<Map<String, Object>> packages, boolean withAdminButtons)
	{
	// Create the packages html document (either admin or non-admin)
	StringBuilder packagetext = new StringBuilder();
	for (Map<String, Object> pckg : packages)
		{
		// The pattern is loaded again for every package because fillPlaceholders writes into the
		// builder it is given, and that same builder is then appended.
		StringBuilder packageTemplate = getPatternText("pattern/pattern_user_contingent_package_details.html");

		Map<String, String> packageMap = new HashMap<>();
		// Every value is cast to String, so a map from toPackageMaps holding any other type would
		// fail here with ClassCastException.
		packageMap.put("%simpleSig%", (String)pckg.get("simpleSig"));
		packageMap.put("%advancedSig%", (String)pckg.get("advancedSig"));
		packageMap.put("%advancedSeal%", (String)pckg.get("advancedSeal"));
		packageMap.put("%qualifiedSealId%", (String)pckg.get("qualifiedSealId"));
		packageMap.put("%qualifiedSig%", (String)pckg.get("qualifiedSig"));
		packageMap.put("%qualifiedSeal%", (String)pckg.get("qualifiedSeal"));
		packageMap.put("%simpleRmtSig%", (String)pckg.get("simpleRmtSig"));
		packageMap.put("%advancedRmtSig%", (String)pckg.get("advancedRmtSig"));
		packageMap.put("%qualifiedRmtSig%", (String)pckg.get("qualifiedRmtSig"));
		packageMap.put("%qualifiedRmtSeal%", (String)pckg.get("qualifiedRmtSeal"));
		packageMap.put("%identification%", (String)pckg.get("identification"));
		packageMap.put("%sms%", (String)pckg.get("sms"));
		packageMap.put("%name%", (String)pckg.get("name"));
		packageMap.put("%notValidAfter%", (String)pckg.get("notValidAfter"));
		packageMap.put("%notValidBefore%", (String)pckg.get("notValidBefore"));
		packageMap.put("%type%", (String)pckg.get("type"));
		packageMap.put("%deactivated%", (String)pckg.get("deactivated"));

		StringUtils.fillPlaceholders(packageTemplate, packageMap, true);
		packagetext.append(packageTemplate);

		if (withAdminButtons)
			{
			StringBuilder adminTemplate = getPatternText("pattern/pattern_user_contingent_package_details_admin_buttons.html");

			Map<String, String> buttonMap = new HashMap<>();
			// The buttons need the package id and a renewable flag, which correspond to the
			// Deactivate, Renew and Package actions handled above.
			buttonMap.put("%usrcntngntpckgid%", (String)pckg.get("usrcntngntpckgid"));
			buttonMap.put("%packagerenewable%", (String)pckg.get("packagerenewable"));

			StringUtils.fillPlaceholders(adminTemplate, buttonMap, true);
			packagetext.append(adminTemplate);
			}
		}
	return packagetext;
	}
}
