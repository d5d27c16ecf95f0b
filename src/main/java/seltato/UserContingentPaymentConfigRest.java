/*
 * Serves an organisation's contingent payment configuration over REST: user types, the user groups
 * linked to them, and package templates. GET, POST and PUT each first check a right through
 * accessChecker, then choose an action from the path parameters. GET fills resultMap from a list,
 * detail, export or full-overview method, and getTemplateBuilder renders that map as HTML for
 * requests that do not have exactly one parameter. POST imports an exported JSON file, saves a
 * user type, or saves a template that buildTemplate has validated. PUT deletes a user type by name
 * or a template by id. Every lookup and write is scoped to getEffectiveOrgId and goes through
 * services taken from SecPkiSessionRegistry.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.CntngntUserType;

public class UserContingentPaymentConfigRest extends RestRequestHandler {

	/**
	 * Used with matches(), so a posted key counts as a user group id only if the whole key is
	 * digits, e.g. "17" but not "g17".
	 */
	private static final Pattern DIGITS_PATTERN = Pattern.compile("\\d+");

	@Override
	protected Set<Integer> getAllowedMethods() {
		return allowedMethods;
	}

	@Override
	protected void executeGet(AppContext dbSes, Connection con) throws SQLException, StatusException, ErrorCodeException {
		// Reading needs the getSettings right; a refused user gets status 403 before any parameter
		// is looked at.
		if (!accessChecker.checkRight("welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.getSettings", (ProviderSupplier) dbSes, con))
			throw new ErrorCodeException("User " + accessChecker.getCurrentUserName() + " is not allowed to get the user contingent payment settings", 403);

		// The first four branches need one parameter and the next two need two, all matched
		// case-insensitively. Any other count (0, 3 or more), or a single unknown word, falls
		// through to the full overview. Two parameters with an unknown first word leave resultMap
		// untouched.
		if (getParamCount() == 1 && "usertypelist".equalsIgnoreCase(getParam(0))) {
			try {
				// A DaoException from any lookup is wrapped as status 500 with its own message.
				resultMap = getUserTypeList();
			} catch (DaoException e) {
				throw new ErrorCodeException("Can't get user type list", 500, e);
			}

		} else if (getParamCount() == 1 && "parenttemplatelist".equalsIgnoreCase(getParam(0))) {
			try {
				resultMap = getParentTemplateList();
			} catch (DaoException e) {
				throw new ErrorCodeException("Can't get parent template list", 500, e);
			}

		} else if (getParamCount() == 1 && "getjson".equalsIgnoreCase(getParam(0))) {
			try {
				resultMap = exportConfigJson();
			} catch (DaoException e) {
				throw new ErrorCodeException("Can't get json", 500, e);

			}

		} else if (getParamCount() == 2 && "usertype".equalsIgnoreCase(getParam(0))) {
			try {
				resultMap = getUserTypeDetails(getParam(1));
			} catch (DaoException e) {
				throw new ErrorCodeException("Can't get user type details", 500, e);
			}

		} else if (getParamCount() == 2 && "template".equalsIgnoreCase(getParam(0))) {
			try {
				// getParamLong parses the template id, and the lookup only finds templates of the
				// effective organisation.
				resultMap = getTemplateMap(getParamLong(1));
			} catch (DaoException e) {
				throw new ErrorCodeException("Can't get template details", 500, e);
			}

		} else if (getParamCount() != 2) {
			try {
				// This map is the shape that renderConfigPage walks when getTemplateBuilder
				// renders the page.
				resultMap = getAllConfigs(con);
			} catch (DaoException e) {
				throw new ErrorCodeException("Can't get UserContingentPaymentConfiguration list", 500, e);
			}
		}
	}

	/**
	 * Builds the download for the export: a root object with "usertypes", "usergroups" and
	 * "templates", serialised to JSON and wrapped as paymentconfig.json. The result map carries
	 * the stream under "config" and zip=false. importConfig reads exactly this layout back.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> exportConfigJson() throws DaoException, ErrorCodeException {
		CntngntUserTypeService cntngntUserTypeService = SecPkiSessionRegistry.getInstance().getCntngntUserTypeService();
		CntngntUserGroupService cntngntUserGroupService = SecPkiSessionRegistry.getInstance().getCntngntUserGroupService();
		CntngntTemplateService cntngntTemplateService = SecPkiSessionRegistry.getInstance().getCntngntTemplateService();

		List<CntngntUserType> cntngntUserTypeList = cntngntUserTypeService.findByOrgId(getEffectiveOrgId());

		Map<String, Object> root = new HashMap<>();

		List<Map<String, Object>> userTypes = new LinkedList<>();
		for (CntngntUserType cntngntuserType : cntngntUserTypeList) {
			userTypes.add(toDataMap(cntngntuserType));
		}
		root.put("usertypes", userTypes);

		// Each entry is a map with one key, the user type's id as a string, holding that type's
		// group names, e.g. [{"3": ["sales", "support"]}]; importConfig finds a type's groups by
		// that key.
		List<Map<String, List<String>>> userGroups = new LinkedList<>();
		for (CntngntUserType cntngntUserType : cntngntUserTypeList) {
			Map<String, List<String>> groups = new HashMap<>();
			List<String> userGroupNames = cntngntUserGroupService.getUserGroupNames(cntngntUserType.getId(), false);
			groups.put(cntngntUserType.getId().toString(), userGroupNames);
			userGroups.add(groups);
		}
		root.put("usergroups", userGroups);

		// Templates are exported with their ids, user type ids and parent ids as stored. On import
		// these ids only link records inside the file.
		List<CntngntTemplate> cntngntTemplateList = cntngntTemplateService.findByOrgId(getEffectiveOrgId());

		List<Map<String, Object>> templates = new LinkedList<>();
		for (CntngntTemplate cntngntTemplate : cntngntTemplateList) {
			templates.add(toDataMap(cntngntTemplate));
		}
		root.put("templates", templates);

		String json = JsonFormatter.toJson(root);

		// The length passed on is the UTF-8 byte count, not the character count, so "ü" counts as
		// 2.
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		StreamFileContent config = new StreamFileContent(new ByteArrayInputStream(bytes), bytes.length, "UTF-8", "paymentconfig.json");

		Map<String, Object> result = new HashMap<>();
		result.put("config", config);
		result.put("zip", false);

		return result;
	}

	/**
	 * Recreates an exported configuration in the effective organisation from the "jsonconfig"
	 * parameter. User types are saved first, by name with their group names. Templates follow,
	 * with file ids translated to the ids of the newly saved rows. JSON, mapping and DAO errors
	 * all become status 400.
	 */
	@SuppressWarnings("unchecked")
	private final void importConfig(AppContext dbSes, Connection con) throws ErrorCodeException {
		try {
			Map<String, Object> root = JsonParser.parse(getStringValue("jsonconfig")).toMap();

			List<Map<String, Object>> rootUserTypes = (List<Map<String, Object>>) root.get("usertypes");
			List<CntngntUserType> cntngntUserTypeList = new LinkedList<>();
			for (Map<String, Object> rootUserType : rootUserTypes) {
				CntngntUserType cntngntUserType = new CntngntUserType();
				BusinessLogic.mapToBo(rootUserType, cntngntUserType);
				cntngntUserTypeList.add(cntngntUserType);
			}

			// Kept in the export's raw shape, a list of one-key maps, and searched per user type
			// below.
			List<Map<String, List<String>>> cntngntUserGroupList = (List<Map<String, List<String>>>) root.get("usergroups");

			List<Map<String, Object>> rootTemplates = (List<Map<String, Object>>) root.get("templates");
			List<CntngntTemplate> cntngntTemplateList = new LinkedList<>();
			for (Map<String, Object> rootTemplate : rootTemplates) {
				CntngntTemplate cntngntTemplate = new CntngntTemplate();
				BusinessLogic.mapToBo(rootTemplate, cntngntTemplate);
				cntngntTemplateList.add(cntngntTemplate);
			}

			// Boolean.compare orders false before true, so templates without a parent come first,
			// and List.sort keeps the file order otherwise. This puts a parent's new id in
			// fakeToRealId before its children are saved. Example: [child(parent 5), base(id 5)]
			// becomes [base, child].
			cntngntTemplateList.sort((t1, t2) -> {
				return Boolean.compare(t1.getParentTemplate() != null, t2.getParentTemplate() != null);
			});

			CntngntUserTypeService cntngntUserTypeService = SecPkiSessionRegistry.getInstance().getCntngntUserTypeService();
			for (CntngntUserType cntngntUserType : cntngntUserTypeList) {
				// The key is the user type's id from the file, as a string, matching the keys
				// written by exportConfigJson; the first matching entry supplies the group names.
				List<Map<String, List<String>>> filter = cntngntUserGroupList.stream().filter(map -> map.containsKey(cntngntUserType.getId().toString())).collect(Collectors.toList());
				Map<String, List<String>> uga = filter.get(0);
				List<String> namesToInsert = uga.get(cntngntUserType.getId().toString());

				// Only name, titles, order and group names are passed, so the file's user type id
				// is not stored.
				cntngntUserTypeService.save(cntngntUserType.getName(), cntngntUserType.getTitleGerman(), cntngntUserType.getTitleEnglish(), cntngntUserType.getOrderby(), namesToInsert,
						getEffectiveOrgId());
			}

			CntngntTemplateService cntngntTemplateService = SecPkiSessionRegistry.getInstance().getCntngntTemplateService();
			// Maps each template id from the file to the id the template got when saved here.
			Map<Long, Long> fakeToRealId = new HashMap<>();
			for (CntngntTemplate cntngntTemplate : cntngntTemplateList) {
				// The file's id is remembered before setId(null) so that it can still be used as
				// the key in fakeToRealId after the save.
				Long templateIdBackup = cntngntTemplate.getId();
				cntngntTemplate.setOrgId(getEffectiveOrgId());
				cntngntTemplate.setId(null);
				// The parent's file id is replaced by its saved id, which exists because of the
				// sort above.
				if (cntngntTemplate.getParentTemplate() != null)
					cntngntTemplate.setParentTemplate(fakeToRealId.get(cntngntTemplate.getParentTemplate()));
				if (cntngntTemplate.getCntngntUserTypeId() != null) {
					// The file's user type id is resolved through its name to this organisation's
					// user type. Example: file type 3 is named "pro", the org's "pro" has id 42,
					// so the template gets 42.
					List<CntngntUserType> idfilter = cntngntUserTypeList.stream().filter(u -> cntngntTemplate.getCntngntUserTypeId().equals(u.getId())).collect(Collectors.toList());
					CntngntUserType templateDbUserType = idfilter.get(0);
					CntngntUserType dbUserType = cntngntUserTypeService.findByNameAndOrgId(templateDbUserType.getName(), getEffectiveOrgId());
					cntngntTemplate.setCntngntUserTypeId(dbUserType.getId());
					cntngntTemplateService.saveOrUpdate(cntngntTemplate);
				} else {
					// A template without a user type is saved through the name-based variant.
					cntngntTemplateService.saveOrUpdateByName(cntngntTemplate);
				}
				// The id is read from the object after the save, so it must hold the id assigned
				// by that save.
				fakeToRealId.put(templateIdBackup, cntngntTemplate.getId());
			}
		} catch (JsonParseException | AnnotationFieldException | DaoException e) {
			throw new ErrorCodeException("Can't parse json config", 400, e);
		}
	}

	/**
	 * Returns {"usertypelist": [{id, name}, …]} for the organisation's user types, in the order
	 * the service returns them.
	 */
	private final Map<String, Object> getUserTypeList() throws ErrorCodeException, DaoException {
		CntngntUserTypeService userTypeService = SecPkiSessionRegistry.getInstance().getCntngntUserTypeService();
		List<CntngntUserType> cntngntUserTypeList = userTypeService.findByOrgId(getEffectiveOrgId());

		Map<String, Object> result = new LinkedHashMap<>();

		List<Map<String, Object>> list = new LinkedList<>();
		for (CntngntUserType cntngntUserType : cntngntUserTypeList) {
			Map<String, Object> map = new HashMap<>();
			map.put("id", cntngntUserType.getId());
			map.put("name", cntngntUserType.getName());
			list.add(map);
		}
		result.put("usertypelist", list);

		return result;
	}

	/**
	 * Only templates with a monthly stripe subscription qualify. These are the same conditions
	 * buildTemplate checks before it accepts a parent template.
	 */
	private final Map<String, Object> getParentTemplateList() throws ErrorCodeException, DaoException {
		List<CntngntTemplate> cntngntTemplateList = SecPkiSessionRegistry.getInstance().getCntngntTemplateService().findByOrgId(getEffectiveOrgId()).stream()
				.filter(t -> CntngntPayTypeDao.STRIPE_SUBSCRIPTION.equals(t.getCntngntPayTypeId())).filter(t -> CntngntRuntimeDao.MONTHLY_RUNTIME.equals(t.getRuntime())).collect(Collectors.toList());

		Map<String, Object> result = new LinkedHashMap<>();

		List<Map<String, Object>> list = new LinkedList<>();
		for (CntngntTemplate cntngntTemplate : cntngntTemplateList) {
			Map<String, Object> map = new HashMap<>();
			map.put("id", cntngntTemplate.getId());
			map.put("name", cntngntTemplate.getId());
			list.add(map);
		}
		result.put("parenttemplatelist", list);

		return result;
	}

	/**
	 * Returns the user type's data map plus "usergroupids", a comma-separated list of the ids of
	 * its groups in the organisation. Example: groups "a" and "b" with ids 4 and 9 give "4,9". A
	 * group whose lookup throws is logged and written as "0", so a failed "b" gives "4,0".
	 */
	private final Map<String, Object> getUserTypeDetails(String userTypeName) throws ErrorCodeException, DaoException {
		CntngntUserTypeService userTypeService = SecPkiSessionRegistry.getInstance().getCntngntUserTypeService();
		CntngntUserType cntngntUserType = userTypeService.findByNameAndOrgId(userTypeName, getEffectiveOrgId());

		Map<String, Object> map = toDataMap(cntngntUserType);

		CntngntUserGroupService groupService = SecPkiSessionRegistry.getInstance().getCntngntUserGroupService();
		List<String> userGroupNames = groupService.getUserGroupNames(cntngntUserType.getId(), false);

		// The group repository is resolved from the registry by class, unlike the named service
		// getters used elsewhere.
		UserGroupRepository userGroupRepository = SecPkiSessionRegistry.getInstance().resolve(UserGroupRepository.class);

		String userGroupsIds = userGroupNames.stream() // convert list to stream
				.map(name -> {
					try {
						return String.valueOf(userGroupRepository.findUserGroupByName(name, getEffectiveOrgId()).getId());
					} catch (StatusException | SQLException e) {
						Logger.logException(e, "Can't get user group with name " + name);
						return "0";
					}
				}).collect(Collectors.joining(","));
				
		map.put("usergroupids", userGroupsIds);

		return map;
	}

	/**
	 * Changes need the changeSettings right. The action is chosen from the first parameter alone,
	 * whatever the parameter count, and an unknown word does nothing.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void executePost(AppContext dbSes, Connection con) throws SQLException, StatusException, ErrorCodeException {
		if (!accessChecker.checkRight("welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.changeSettings", (ProviderSupplier) dbSes, con))
			throw new ErrorCodeException("User " + accessChecker.getCurrentUserName() + " is not allowed to change the user contingent payment settings", 403);

		/**
		 * importjson REQ PARAM: jsonconfig=<json string>
		 */
		if ("importjson".equalsIgnoreCase(getParam(0))) {
			// Expects the whole exported document as the "jsonconfig" request value.
			importConfig(dbSes, con);
		} else if ("usertype".equalsIgnoreCase(getParam(0))) {

			UserGroupRepository userGroupRepository = SecPkiSessionRegistry.getInstance().resolve(UserGroupRepository.class);
			// Group selection arrives as posted entries whose key is a group id and whose value is
			// "true". Example: {"12":"true","13":"false","name":"x"} selects only group 12. Each
			// id is resolved to its name within the organisation, because save takes group names.
			Map<String, Object> postedMap = getPostedMap();

			List<String> usergroups = new LinkedList<>();
			for (Map.Entry<String, Object> posted : postedMap.entrySet()) {
				String key = posted.getKey();

				// The value must be exactly the string "true"; "TRUE" or a Boolean true does not
				// match.
				if (DIGITS_PATTERN.matcher(key).matches() && posted.getValue().equals("true")) {
					usergroups.add(userGroupRepository.findUserGroup(Long.valueOf(key), getEffectiveOrgId()).getName());
				}
			}

			// The required fields are checked only after the groups have been resolved; a blank
			// field gives status 400 through getRequiredString.
			String name = getRequiredString("name");
			String titleGerman = getRequiredString("titlegerman");
			String titleEnglish = getRequiredString("titleenglish");
			Long orderby = getRequiredLong("orderby");

			try {
				// This is the same save call that importConfig uses for each imported user type.
				SecPkiSessionRegistry.getInstance().getCntngntUserTypeService().save(name, titleGerman, titleEnglish, orderby, usergroups, getEffectiveOrgId());
			} catch (DaoException e) {
				throw new ErrorCodeException("Can't insert new user type", 500, e);
			}

		} else if ("package".equalsIgnoreCase(getParam(0))) {
			// buildTemplate throws status 400 on any rule violation, so nothing is saved for an
			// invalid request.
			CntngntTemplate addShopPackage = buildTemplate(getEffectiveOrgId());

			try {
				SecPkiSessionRegistry.getInstance().getCntngntTemplateService().save(addShopPackage);
			} catch (DaoException e) {
				throw new ErrorCodeException("Can't insert new template", 500, e);
			}
		}
	}

	/**
	 * Reads the template form, enforces the pricing rules and returns an unsaved CntngntTemplate.
	 * A template without a user type needs a name and both titles and must be a one-time payment.
	 * A template with a user type must be a subscription. The currency must be eur or usd. A
	 * parent template, monthly stripe, yearly stripe and yearly invoice templates are each limited
	 * to one per user type, and invoice subscriptions must be yearly. The orgId argument is stored
	 * on the result, while all checks use getEffectiveOrgId.
	 */
	private final CntngntTemplate buildTemplate(Long orgId) throws ErrorCodeException {
		Long cntngntusertypeid = getLongValue("cntngntusertypeid");
		Long cntngntpaytypeid = getRequiredLong("cntngntpaytypeid");
		String name;
		String titleGerman;
		String titleEnglish;

		if (cntngntusertypeid == null) {
			name = getRequiredString("name");
			titleGerman = getRequiredString("titlegerman");
			titleEnglish = getRequiredString("titleenglish");
			if (!cntngntpaytypeid.equals(CntngntPayTypeDao.ONE_TIME_PAYMENT)) {
				throw new ErrorCodeException("If template is not assigned to a user type, it can only be a one time payment.", 400);
			}
		} else {
			// With a user type, name and titles are optional and may stay null.
			name = getStringValue("name");
			titleGerman = getStringValue("titlegerman");
			titleEnglish = getStringValue("titleenglish");
			if (cntngntpaytypeid.equals(CntngntPayTypeDao.ONE_TIME_PAYMENT)) {
				throw new ErrorCodeException("If template is assigned to a user type, it can only be stripe or invoice subscription.", 400);
			}
		}
		String descriptiongerman = getStringValue("descriptiongerman");
		String descriptionenglish = getStringValue("descriptionenglish");

		String priceCurrency = getRequiredString("pricecurrency");

		// The check ignores case, but the value is stored as sent, e.g. "EUR".
		if (!"eur".equalsIgnoreCase(priceCurrency) && !"usd".equalsIgnoreCase(priceCurrency))
			throw new ErrorCodeException("only 'eur' or 'usd' is supported as currency", 400);

		// Every quota count is required, while each "ul" flag is optional and may be null.
		Long simplesig = getRequiredLong("simplesig");
		Long advancedsig = getRequiredLong("advancedsig");
		Long advancedseal = getRequiredLong("advancedseal");
		Long qualifiedsealid = getRequiredLong("qualifiedsealid");
		Long qualifiedsig = getRequiredLong("qualifiedsig");
		Long qualifiedseal = getRequiredLong("qualifiedseal");
		Long simplermtsig = getRequiredLong("simplermtsig");
		Long advancedrmtsig = getRequiredLong("advancedrmtsig");
		Long qualifiedrmtsig = getRequiredLong("qualifiedrmtsig");
		Long qualifiedrmtseal = getRequiredLong("qualifiedrmtseal");
		Long identification = getRequiredLong("identification");
		Long sms = getRequiredLong("sms");
		Boolean ulsimplesig = getBoolValue("ulsimplesig");
		Boolean uladvancedsig = getBoolValue("uladvancedsig");
		Boolean uladvancedseal = getBoolValue("uladvancedseal");
		Boolean ulqualifiedsealid = getBoolValue("ulqualifiedsealid");
		Boolean ulqualifiedsig = getBoolValue("ulqualifiedsig");
		Boolean ulqualifiedseal = getBoolValue("ulqualifiedseal");
		Boolean ulsimplermtsig = getBoolValue("ulsimplermtsig");
		Boolean uladvancedrmtsig = getBoolValue("uladvancedrmtsig");
		Boolean ulqualifiedrmtsig = getBoolValue("ulqualifiedrmtsig");
		Boolean ulqualifiedrmtseal = getBoolValue("ulqualifiedrmtseal");
		Boolean ulidentification = getBoolValue("ulidentification");
		Boolean ulsms = getBoolValue("ulsms");
		Long priceamount = getRequiredLong("priceamount");
		Boolean deactivated = getBoolValue("deactivated");
		// A present id means an existing template is edited. It exempts that template from the
		// one-per-type checks below and is compared against the parent to prevent self-parenting.
		Long cntngnttemplateid = getLongValue("cntngnttemplateid");
		Long runtime = getRequiredLong("runtime");
		Long visibility = getRequiredLong("visibility");
		Long setup_fee_amount = getLongValue("setupfeeamount");
		Long parentTemplate = getLongValue("parenttemplate");
		// The parent must exist in the organisation, be a monthly stripe subscription and share
		// the child's user type. Example: parent 10 of type 4 fits a child with cntngntusertypeid
		// 4, but not one with 5 or one with no type.
		if (parentTemplate != null) {
			try {
				CntngntTemplate findByIdAndOrgId = SecPkiSessionRegistry.getInstance().getCntngntTemplateService().findByIdAndOrgId(parentTemplate, getEffectiveOrgId());

				if (findByIdAndOrgId == null)
					throw new ErrorCodeException("Can't find parent template", 400);

				if (!CntngntPayTypeDao.STRIPE_SUBSCRIPTION.equals(findByIdAndOrgId.getCntngntPayTypeId()))
					throw new ErrorCodeException("Parent template must be a stripe subscription", 400);

				if (!CntngntRuntimeDao.MONTHLY_RUNTIME.equals(findByIdAndOrgId.getRuntime()))
					throw new ErrorCodeException("Parent template must be of monthly runtime", 400);

				if (cntngntusertypeid == null) {
					throw new ErrorCodeException("Can only set a Parent template if the child is assigned to a user type", 400);
				} else if (!cntngntusertypeid.equals(findByIdAndOrgId.getCntngntUserTypeId())) {
					throw new ErrorCodeException("Parent template must be of same user type as the child", 400);
				} else if (parentTemplate.equals(cntngnttemplateid)) {
					throw new ErrorCodeException("You can't set the parent to the child", 400);
				}

			} catch (DaoException e) {
				// A DAO failure during the parent checks is reported as status 400, not 500.
				throw new ErrorCodeException("Can't check parent template", 400, e);
			}

		}
		List<CntngntTemplate> allTemplates;
		try {
			// All of the organisation's templates are loaded once and reused by every uniqueness
			// check below.
			allTemplates = SecPkiSessionRegistry.getInstance().getCntngntTemplateService().findByOrgId(getEffectiveOrgId());
		} catch (DaoException e) {
			throw new ErrorCodeException("Can't check existing templates", 400, e);
		}

		// check for stripe subs
		if (CntngntPayTypeDao.STRIPE_SUBSCRIPTION.equals(cntngntpaytypeid)) {
			if (CntngntRuntimeDao.MONTHLY_RUNTIME.equals(runtime)) {
				// Only the first match is compared. A save passes only if it edits that same
				// template, so a new monthly stripe template (id null) is refused once one exists
				// for the user type.
				List<CntngntTemplate> templates = allTemplates.stream().filter(t -> t.getCntngntPayTypeId().equals(CntngntPayTypeDao.STRIPE_SUBSCRIPTION))
						.filter(t -> t.getRuntime().equals(CntngntRuntimeDao.MONTHLY_RUNTIME)).filter(t -> t.getCntngntUserTypeId().equals(cntngntusertypeid)).collect(Collectors.toList());
				if (!templates.isEmpty() && !templates.get(0).getId().equals(cntngnttemplateid))
					throw new ErrorCodeException("Can't have more than one monthly stripe sub for this user type", 400);

			}

			// The same one-per-type rule applies to yearly stripe subscriptions, checked
			// independently of the monthly one.
			if (CntngntRuntimeDao.YEARLY_RUNTIME.equals(runtime)) {
				List<CntngntTemplate> templates = allTemplates.stream().filter(t -> t.getCntngntPayTypeId().equals(CntngntPayTypeDao.STRIPE_SUBSCRIPTION))
						.filter(t -> t.getRuntime().equals(CntngntRuntimeDao.YEARLY_RUNTIME)).filter(t -> t.getCntngntUserTypeId().equals(cntngntusertypeid)).collect(Collectors.toList());
				if (!templates.isEmpty() && !templates.get(0).getId().equals(cntngnttemplateid))
					throw new ErrorCodeException("Can't have more than one yearly stripe sub for this user type", 400);

			}
		}

		// check for invoice subs
		if (CntngntPayTypeDao.INVOICE_SUBSCRIPTION.equals(cntngntpaytypeid)) {
			if (CntngntRuntimeDao.YEARLY_RUNTIME.equals(runtime)) {
				List<CntngntTemplate> templates = allTemplates.stream().filter(t -> t.getCntngntPayTypeId().equals(CntngntPayTypeDao.INVOICE_SUBSCRIPTION))
						.filter(t -> t.getRuntime().equals(CntngntRuntimeDao.YEARLY_RUNTIME)).filter(t -> t.getCntngntUserTypeId().equals(cntngntusertypeid)).collect(Collectors.toList());
				if (!templates.isEmpty() && !templates.get(0).getId().equals(cntngnttemplateid))
					throw new ErrorCodeException("Can't have more than one yearly invoice sub for this user type", 400);

			} else {
				throw new ErrorCodeException("Can't have a invoice sub which is not yearly", 400);
			}
		}

		// The order value is optional and may be null.
		Long orderby = getLongValue("orderby");

		CntngntTemplate cntngntTemplate = new CntngntTemplate();
		// A null id marks a new template.
		cntngntTemplate.setId(cntngnttemplateid);
		cntngntTemplate.setOrgId(orgId);
		cntngntTemplate.setName(name);
		cntngntTemplate.setPriceAmount(priceamount);
		cntngntTemplate.setPriceCurrency(priceCurrency);
		cntngntTemplate.setTitleEnglish(titleEnglish);
		cntngntTemplate.setTitleGerman(titleGerman);
		cntngntTemplate.setDescriptionGerman(descriptiongerman);
		cntngntTemplate.setDescriptionEnglish(descriptionenglish);

		cntngntTemplate.setSimpleSig(simplesig);
		cntngntTemplate.setAdvancedSig(advancedsig);
		cntngntTemplate.setAdvancedSeal(advancedseal);
		cntngntTemplate.setQualifiedSealId(qualifiedsealid);
		cntngntTemplate.setQualifiedSig(qualifiedsig);
		cntngntTemplate.setQualifiedSeal(qualifiedseal);

		cntngntTemplate.setSimpleRmtSig(simplermtsig);
		cntngntTemplate.setAdvancedRmtSig(advancedrmtsig);
		cntngntTemplate.setQualifiedRmtSig(qualifiedrmtsig);
		cntngntTemplate.setQualifiedRmtSeal(qualifiedrmtseal);

		cntngntTemplate.setIdentification(identification);
		cntngntTemplate.setSms(sms);

		cntngntTemplate.setUlSimpleSig(ulsimplesig);
		cntngntTemplate.setUlAdvancedSig(uladvancedsig);
		cntngntTemplate.setUlAdvancedSeal(uladvancedseal);
		cntngntTemplate.setUlQualifiedSealId(ulqualifiedsealid);
		cntngntTemplate.setUlQualifiedSig(ulqualifiedsig);
		cntngntTemplate.setUlQualifiedSeal(ulqualifiedseal);

		cntngntTemplate.setUlSimpleRmtSig(ulsimplermtsig);
		cntngntTemplate.setUlAdvancedRmtSig(uladvancedrmtsig);
		cntngntTemplate.setUlQualifiedRmtSig(ulqualifiedrmtsig);
		cntngntTemplate.setUlQualifiedRmtSeal(ulqualifiedrmtseal);

		cntngntTemplate.setUlIdentification(ulidentification);
		cntngntTemplate.setUlSms(ulsms);

		// For an edit (id set), a missing flag is passed through as null.
		cntngntTemplate.setDeactivated(deactivated);
		if (deactivated == null && cntngnttemplateid == null) {
			// a new template sent without the flag is an active one, as the shop's filters read it
			cntngntTemplate.setDeactivated(Boolean.FALSE);
		}

		cntngntTemplate.setCntngntPayTypeId(cntngntpaytypeid);
		cntngntTemplate.setCntngntUserTypeId(cntngntusertypeid);
		cntngntTemplate.setVisibility(visibility);
		cntngntTemplate.setRuntime(runtime);
		cntngntTemplate.setOrderby(orderby);
		cntngntTemplate.setSetupFeeAmount(setup_fee_amount);
		cntngntTemplate.setParentTemplate(parentTemplate);
		return cntngntTemplate;
	}

	/**
	 * Trims the value, so whitespace only counts as unset and "  Gold " yields "Gold".
	 */
	private final String getRequiredString(String name) throws ErrorCodeException {
		String value = getStringValue(name);
		if (value == null || value.trim().isEmpty()) {
			throw new ErrorCodeException("Parameter \"" + name + "\" is not set", 400);
		} else {
			return value.trim();
		}
	}

	/**
	 * A missing value and a NumberFormatException raised while reading it both become status 400,
	 * with different messages.
	 */
	private final Long getRequiredLong(String name) throws ErrorCodeException {
		try {
			Long value = getLongValue(name);
			if (value == null)
				throw new ErrorCodeException("Parameter \"" + name + "\" is not set", 400);
			else
				return value;
		} catch (NumberFormatException nfe) {
			throw new ErrorCodeException("Parameter \"" + name + "\" is not a number", 400, nfe);
		}
	}

	/**
	 * Despite the verb, both branches delete, and both are guarded by the same changeSettings
	 * right as POST.
	 */
	@Override
	protected void executePut(AppContext dbSes, Connection con) throws SQLException, StatusException, ErrorCodeException {
		if (!accessChecker.checkRight("welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.changeSettings", (ProviderSupplier) dbSes, con))
			throw new ErrorCodeException("User " + accessChecker.getCurrentUserName() + " is not allowed to change the user contingent payment settings", 403);

		// usertype/<UserTypeName> ==> UserType löschen
		if ("usertype".equalsIgnoreCase(getParam(0))) {

			// The user type is addressed by name, not id, as in the GET detail route.
			String userTypeName = getParam(1);

			try {
				SecPkiSessionRegistry.getInstance().getCntngntUserTypeService().deleteByNameAndOrgId(userTypeName, getEffectiveOrgId());
			} catch (DaoException e) {
				throw new ErrorCodeException("Can't delete user type", 500, e);
			}

		} else if ("template".equalsIgnoreCase(getParam(0))) {
			// The delete is scoped to the organisation, so an id from another organisation is not
			// matched by it.
			Long templateid = getParamLong(1);
			try {
				SecPkiSessionRegistry.getInstance().getCntngntTemplateService().deleteByIdAndOrgId(templateid, getEffectiveOrgId());
			} catch (DaoException e) {
				// The DAO's own message becomes the error text.
				throw new ErrorCodeException(e.getMessage(), 500, e);
			}

		}
	}

	/**
	 * Single-parameter GET requests (the lists, the export, or the fallback) get no HTML page.
	 * Every other count renders resultMap through renderConfigPage, whose layout expects the map
	 * built by getAllConfigs.
	 */
	@Override
	public StringBuilder getTemplateBuilder() {
		if (getParamCount() == 1)
			return null;

		return renderConfigPage();
	}

	/**
	 * Builds the overview keyed by user type id as a string, in the service's order. Each entry is
	 * the type's data map plus its sorted templates and its group count. Templates without a user
	 * type are grouped under "NOUSERTYPE", an entry added only when there are any.
	 */
	private final Map<String, Object> getAllConfigs(Connection con) throws DaoException, ErrorCodeException {
		Logger.logInfo("Get the list of CntngntUserType and CntngntTemplate");
		List<CntngntUserType> cntngntUserTypes = SecPkiSessionRegistry.getInstance().getCntngntUserTypeService().findByOrgId(getEffectiveOrgId());

		List<CntngntTemplate> cntngntTemplates = SecPkiSessionRegistry.getInstance().getCntngntTemplateService().findByOrgId(getEffectiveOrgId());
		CntngntUserGroupService cntngntUserGroupService = SecPkiSessionRegistry.getInstance().getCntngntUserGroupService();

		Map<String, Object> mainMap = new LinkedHashMap<>();

		for (CntngntUserType userType : cntngntUserTypes) {

			Map<String, Object> map = toDataMap(userType);

			List<Map<String, Object>> collectTemplates = cntngntTemplates.stream()
					.filter(item -> (item.getCntngntUserTypeId() != null && item.getCntngntUserTypeId().equals(userType.getId()))).sorted((o1, o2) -> {
						Long templatepaytypeid = o1.getCntngntPayTypeId();
						Long templatepaytypeid2 = o2.getCntngntPayTypeId();
						if (templatepaytypeid.equals(templatepaytypeid2)) {
							templatepaytypeid = o1.getRuntime();
							templatepaytypeid2 = o2.getRuntime();
						}

						return (templatepaytypeid != null ? templatepaytypeid.intValue() : 0) - (templatepaytypeid2 != null ? templatepaytypeid2.intValue() : 0);
					}).map(item -> {
						return toTemplateMap(item);
					}).collect(Collectors.toList());
			map.put("templates", collectTemplates);

			// Stored as a string so that renderConfigPage can insert it directly as
			// %usergroupcount%.
			map.put("usergroupcount", String.valueOf(cntngntUserGroupService.countByUserTypeId(userType.getId())));

			mainMap.put(userType.getId().toString(), map);
		}

		// Templates without a user type are sorted by orderby instead, with null counted as 0.
		List<Map<String, Object>> collectTemplates = cntngntTemplates.stream().filter(item -> (item.getCntngntUserTypeId() == null)).sorted((o1, o2) -> {
			Long templatepaytypeid = o1.getOrderby();
			Long templatepaytypeid2 = o2.getOrderby();
			return (templatepaytypeid != null ? templatepaytypeid.intValue() : 0) - (templatepaytypeid2 != null ? templatepaytypeid2.intValue() : 0);
		}).map(item -> {
			return toTemplateMap(item);
		}).collect(Collectors.toList());

		if (!collectTemplates.isEmpty()) {
			Map<String, Object> map = new HashMap<>();

			// renderConfigPage recognises this entry by the name "NOUSERTYPE"; it has no
			// usergroupcount, which the page fills with a blank.
			map.put("name", "NOUSERTYPE");
			map.put("titlegerman", "Zusatzpakete ohne Benutzertyp");
			map.put("titleenglish", "Additional packages without user type");

			map.put("templates", collectTemplates);

			mainMap.put("NOUSERTYPE", map);
		}

		return mainMap;
	}

	/**
	 * Adds the display fields "pricestring" and "productname" to the template's data map. A
	 * positive price is formatted by StripeClient.formatPrice, followed by the runtime suffix and
	 * any positive setup fee. Otherwise the text is empty, or "Part of TemplateId N" when a parent
	 * is set.
	 */
	private static Map<String, Object> toTemplateMap(CntngntTemplate item) {
		Map<String, Object> map = toDataMap(item);

		if (item.getPriceAmount() != null && item.getPriceAmount().intValue() > 0) {

			String priceString = StripeClient.formatPrice(item.getPriceAmount().intValue(), item.getPriceCurrency());
			// A runtime other than monthly or yearly gets no suffix.
			if (item.getRuntime().equals(CntngntRuntimeDao.MONTHLY_RUNTIME)) {
				priceString = priceString + " /month";
			} else if (item.getRuntime().equals(CntngntRuntimeDao.YEARLY_RUNTIME)) {
				priceString = priceString + " /year";
			}

			// Example: a monthly price with setup fee 500 yields "<price> /month + <formatted 500>
			// one time setup fee".
			if (item.getSetupFeeAmount() != null && item.getSetupFeeAmount().intValue() > 0) {
				priceString = priceString + " + " + StripeClient.formatPrice(item.getSetupFeeAmount().intValue(), item.getPriceCurrency()) + " one time setup fee";
			}

			map.put("pricestring", priceString);

		} else {
			String msg = "";

			if (item.getParentTemplate() != null) {
				msg = "Part of TemplateId " + item.getParentTemplate();
			}

			map.put("pricestring", msg);

		}

		// Shape: "<pay type name> - <runtime name> - <visibility name> (ID:<id>)".
		String productname = CntngntPayTypeDao.paymentTypeName(item.getCntngntPayTypeId()) + " - " + CntngntRuntimeDao.runtimeTypeName(item.getRuntime()) + " - "
				+ TenantVisibilityBl.visibilityName(item.getVisibility()) + " (ID:" + item.getId() + ")";

		map.put("productname", productname);
		return map;
	}

	/**
	 * Starts with the header pattern, then appends one user type head per resultMap entry, in the
	 * map's order. Each head holds one filled item pattern per template, with divs for zero or
	 * false fields removed. The result is returned as a single StringBuilder.
	 */
	@SuppressWarnings("unchecked")
	private final StringBuilder renderConfigPage() {
		StringBuilder config = loadPattern("pattern/pattern_usercontingentpaymentconfig_header.html");

		for (String mKey : resultMap.keySet()) {
			Map<String, Object> map = (Map<String, Object>) resultMap.get(mKey);
			List<Map<String, Object>> templateList = (List<Map<String, Object>>) map.get("templates");

			StringBuilder item = loadPattern("pattern/pattern_usercontingentpaymentconfig_usertypehead.html");

			StringBuilder template = new StringBuilder();
			// With no templates, %packageitems% becomes an empty string.
			if (!templateList.isEmpty()) {
				for (Map<String, Object> map2 : templateList) {

					StringBuilder templateItem = loadPattern("pattern/pattern_usercontingentpaymentconfig_item.html");
					Map<String, String> replaceMap = toStringMap(map2);
					StringUtils.fillTemplate(templateItem, replaceMap);

					// Runs after filling and uses the raw map values, so it checks the Long 0 or
					// Boolean false itself, not their text.
					String toString = removeEmptyDivs(templateItem, map2);

					template.append(toString);
				}
			}

			Map<String, String> replaceMap = toStringMap(map);
			replaceMap.put("%packageitems%", template.toString());

			// For the NOUSERTYPE group, %nousertype% receives an inline style that hides whatever
			// part of the head pattern uses it.
			if (map.get("name").equals("NOUSERTYPE")) {
				replaceMap.put("%nousertype%", "display:none");
			} else {
				replaceMap.put("%nousertype%", "");
			}

			if (map.containsKey("usergroupcount")) {
				replaceMap.put("%usergroupcount%", map.get("usergroupcount").toString());
			} else {
				replaceMap.put("%usergroupcount%", "");
			}

			StringUtils.fillTemplate(item, replaceMap, false);
			config.append(item);
		}

		return config;
	}

	// removes the divs of all entries whose value is 0 or false
	private final String removeEmptyDivs(StringBuilder templateItem, Map<String, Object> templateMap) {
		String template = templateItem.toString();

		for (String key : templateMap.keySet()) {
			// Only a Long 0 (0L) or Boolean false matches; an Integer 0 or the string "0" does
			// not.
			if (templateMap.get(key) != null && (templateMap.get(key).equals(0L) || templateMap.get(key).equals(false))) {
				// The div must start exactly with class="key". Since "." does not cross line
				// breaks, only a div that ends on its own line is removed, and the lazy match
				// stops at the first </div>. Example: key "sms" with 0L removes the div with class
				// "sms".
				template = template.replaceAll("<div class=\"" + key + "\".*?</div>", "");
			}
		}

		return template;
	}

	/**
	 * The lookup is scoped to the organisation, and the result is returned as its plain data map.
	 */
	private final Map<String, Object> getTemplateMap(@NotNull Long id) throws ErrorCodeException, DaoException {
		CntngntTemplateService service = SecPkiSessionRegistry.getInstance().getCntngntTemplateService();
		CntngntTemplate template = service.findByIdAndOrgId(id, getEffectiveOrgId());
		return toDataMap(template);
	}
}
