package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.GroupTemplate;

/**
 * REST resource for group templates. When isRedirectEnabled() is true, parameter 0 is the id and
 * each verb acts on one template: GET shows details, POST updates, PUT deletes. Otherwise GET
 * lists all templates and POST creates one.
 */
public class GroupTemplateResource extends RestRequestHandler{

	/** Returns the http verbs that are handled by this resource. */
	@Override
	protected Set<Integer> getAllowedMethods() { return allowedMethods; }
	/**
	 * Handles GET requests.
	 * <p>
	 * With a parameter the details of one group template are returned,
	 * otherwise the list of all group templates.
	 * </p>
	 */
	@Override
	protected void executeGet( AppContext appContext,Connection con )
			throws SQLException, StatusException, ErrorCodeException
	{	
		if (isRedirectEnabled())
		// Get the Parameter with the number 0 as a long value.
			this.resultMap  = getGroupTemplateDetails( getParamLong(0), appContext, con );
		else
			this.resultMap = getGroupTemplateList(appContext, con);
	}
	
	/* GET 1 */
	/**
	 * Gets detailed information about 1 group template,
	 * uses the corresponding dao, GroupTemplateDao.
	 * 
	 * @throws  StatusException, ErrorCodeException
	 */
	private final Map<String,Object> getGroupTemplateDetails(Long groupTemplateId, AppContext appContext, Connection con) 
			throws ErrorCodeException, SQLException, StatusException {
		// Check rights.
		if ( !AccessChecker.isAllowed("welroren.secsignid.rest.v1.GroupTemplate.getGroupTemplateDetails", appContext, con ) )
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + 
					"' is not allowed to view group template details.",403);

		GroupTemplateDao req = BusinessLogicRegistry.getInstance( GroupTemplateDao.class );
		// The lookup is scoped by the effective org id, but the check below compares the result
		// with the session org id. When the two differ, the request ends in 403 even for a
		// template that was found.
		GroupTemplate groupTemplate = req.getGroupTemplate(groupTemplateId, getEffectiveOrgId(), con);
		
		// Check that the group template belongs to the organization 
		if(!groupTemplate.getOrgId().equals(getSessionOrgId()))
			throw new ErrorCodeException( "User '" + AccessChecker.getUserName()
					+ "' is not allowed to get details of a generic user group of another org.", 403);
		
		// Put details into the data map.
		return toDataMap(groupTemplate);
	}
	
	/* GET 2 */
	/**
	 * Gets detailed information about all the group templates,
	 * uses the corresponding dao, GroupTemplateDao.
	 * 
	 * @throws  SQLException, StatusException, ErrorCodeException
	 */
	private final Map<String,Object> getGroupTemplateList(AppContext appContext, Connection con)
		throws SQLException, ErrorCodeException, StatusException {	
		// Check rights. 
		if ( !checkWorkflowRights("welroren.secsignid.rest.v1.GroupTemplate.getGroupTemplateList", Collections.singletonList( TenantRole.TENANT_ADMIN), appContext ) )
		
		{ throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to view the list of group templates."
						,403); }		
		
		List<?> beans;		
		GroupTemplateDao req = BusinessLogicRegistry.getInstance( GroupTemplateDao.class );
		beans = req.getGroupTemplates(getEffectiveOrgId(), con);
		
		// Initialise a new dataMap.
		Map<String, Object> dataMap = new LinkedHashMap<String, Object>();
		
		// put all the information from the group templates into the data map.
		for ( Iterator<?> it = beans.iterator(); it.hasNext(); )
		{								
			// Every element returned by getGroupTemplates must be a GroupTemplate, or this cast
			// throws ClassCastException.
			GroupTemplate groupTemplate = (GroupTemplate)it.next();			
			// Results are keyed by the id as text, e.g. id 42 gives key "42". The LinkedHashMap
			// keeps the DAO's order, and a repeated id replaces the earlier entry.
			Map<String,Object> grouptf = toDataMap(groupTemplate);
			
			// Put detailed information of each group template into results map.
			dataMap.put( String.valueOf(groupTemplate.getId()), grouptf );
		}
		// An org without templates gives an empty map, not an error.
		return dataMap;
	}
	
	/* POST */
	@Override
	protected void executePost( AppContext appContext, Connection con )
			throws SQLException, StatusException, ErrorCodeException
	{	
		// Only create fills resultMap; the update branch leaves it as it was.
		if (isRedirectEnabled()) {
		// Put the param with the number 0 as a long value
			updateGroupTemplate(getParamLong(0), appContext, con);
		} else {
			this.resultMap = createGroupTemplate(appContext, con);
		}
	}
	
	/**
	 * This method returns a grouptemplate object, using the params in the grouptf dialog.
	 * It is used by update and create grouptemplate.
	 */
	private final GroupTemplate buildGroupTemplateFromParams() 
	{	
		// Initialize a group template.
		GroupTemplate grouptf = new GroupTemplate();
		
		// Get the param values given by the html-request body for the respective creating/updating param.
		String groupTemplateName = getParameter(new String[]{"grouptemplatename"});
		String description = getParameter(new String[]{"description"});
		String strgrouptfid = getParameter(new String[]{"grouptemplateid"});
		Long grouptemplateid=null;
		if(StringUtils.isNotEmpty(strgrouptfid))
		{
			// A non-numeric grouptemplateid throws NumberFormatException, which is not caught
			// here. A missing or empty value leaves the id null.
			grouptemplateid= Long.valueOf(strgrouptfid);
		}
		List<Long> genericUserGroupIds = getLongList("genericusergroupids");
		
		// Set the param values in the group template object.
		grouptf.setName(groupTemplateName);
		grouptf.setDescription(description);
		grouptf.setGenericUserGroupIdsList(genericUserGroupIds);
		// Only create keeps this body value; update replaces it with the path id right after this
		// call.
		grouptf.setId(grouptemplateid);
		// The org always comes from the effective org id, never from the request.
		grouptf.setOrgId(getEffectiveOrgId());
		return grouptf;
	}
	
	/* POST 1*/
	/**
	 * Updates a group template by a group template object, which is built 
	 * from the values in the html dialog.
	 * <p>
	 * If ok, no response will be returned. Otherwise the status code will indicate 
	 * that there was an error either in the business logic or on execution.
	 * </p>
	 * @throws  StatusException, ErrorCodeException
	 */
	private final void updateGroupTemplate(Long groupTemplateId, AppContext appContext, Connection con) 
			throws StatusException, SQLException, ErrorCodeException {	
		// Check rights.
		if ( !AccessChecker.isAllowed("welroren.secsignid.rest.v1.GroupTemplate.updateGroupTemplate", appContext, con ) )
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + 
					"' is not allowed to update a group template.",403);
		// Check that parameter is valid.
		if(null == groupTemplateId) throw new StatusException("No groupTemplateId was provided.");
		GroupTemplate grouptf = buildGroupTemplateFromParams();
		// The id from the path overrides any grouptemplateid sent in the body, so an update always
		// targets the template named in the path.
		grouptf.setId(groupTemplateId);
		try
		{
			GroupTemplateDao req = BusinessLogicRegistry.getInstance( GroupTemplateDao.class );
			req.updateGroupTemplate(grouptf, getEffectiveOrgId(), con);
		}
		catch( BoException e ) { 
			// Business logic failures become 500 carrying the BoException message, while
			// SQLException passes through unchanged.
			throw new ErrorCodeException("Group Template could not be updated: " + e.getMessage(), 500, e ); 
		}
	}
	
	
	/* POST 2 */
	/**
	 * Creates a group template by a group template object, which is built 
	 * from the values in the html dialog.
	 * <p>
	 * If ok, the new group template is returned as a map, otherwise the status code will indicate 
	 * that there was an error either in the business logic or on execution.
	 * </p>
	 * 
	 * @throws  StatusException, ErrorCodeException
	 */
	private final Map<String,Object> createGroupTemplate(AppContext appContext, Connection con) 
			throws StatusException, SQLException, ErrorCodeException {	
		// Check rights.
		if ( !AccessChecker.isAllowed("welroren.secsignid.rest.v1.GroupTemplate.createGroupTemplate", appContext, con ) )
			throw new ErrorCodeException( "User '" + AccessChecker.getUserName()
					+ "' is not allowed to create a group template.", 403);
		
		// Build a group template object from given values.
		GroupTemplate grouptf = buildGroupTemplateFromParams();				
		try
		{
			GroupTemplateDao req = BusinessLogicRegistry.getInstance( GroupTemplateDao.class );
			GroupTemplate newGroupTemplate = req.createGroupTemplate(grouptf, getEffectiveOrgId(), con);
			
			// Return the new group template as a map
			return toDataMap(newGroupTemplate);
		}
		catch( BoException e ) { 
			throw new ErrorCodeException("Group template could not be created: " + e.getMessage(), 500, e ); 
		}
	}

	/* PUT */
	/**
	 * The PUT method deletes the selected group templates.
	 * 
	 * @param appContext - appContext containing detailed information on the user's rights
	 * @param con - database connection
	 * 
	 * @throws SQLException
	 * @throws StatusException
	 * @throws ErrorCodeException
	 */
	@Override
	protected void executePut( AppContext appContext, Connection con )
		throws SQLException, StatusException, ErrorCodeException
	{		
		if (!isRedirectEnabled()) {
			throw wrongParameterCountError();
		}
		
		// get the param value as a long array. The params are used in the "list of groups" window as checkboxes. 
		Long[] groupTemplateIds = getParamLongArray(0);
			
		// A missing id array deletes nothing and returns without error.
		if(null != groupTemplateIds) {
			// delete each selected entry
			for (Long groupTemplateId : groupTemplateIds) {			
				// Rights are checked per id inside the call. The first failure (a 403, a null id
				// or a 500) stops the loop, and templates deleted before it are not restored here.
				deleteGroupTemplate(groupTemplateId, appContext, con);
			}
		}
	}

	
	/* PUT 1 */
	/**
	 * Deletes the selected grouptemplate.
	 * <p>
	 * If ok, no data will be returned, otherwise the status code will indicate 
	 * that there was an error either in the business logic or on execution.
	 * </p>
	 * 
	 * @param groupTemplateId - the id of the group template that should be deleted
	 * @param appContext - appContext containing detailed information on the user's rights
	 * @param con - database connection
	 * 
	 * @throws SQLException
	 * @throws StatusException
	 * @throws ErrorCodeException
	 */
	private final void deleteGroupTemplate( Long groupTemplateId, AppContext appContext, Connection con)
			throws StatusException, ErrorCodeException, SQLException {	
		// check rights		
		if ( !AccessChecker.isAllowed("welroren.secsignid.rest.v1.GroupTemplate.deleteGroupTemplate", appContext, con ) )
			throw new ErrorCodeException("User '" + AccessChecker.getUserName() + 
					"' is not allowed to delete a group template.",403);
		
		// Check that parameter is valid.
		if(null == groupTemplateId) throw new StatusException("No groupTemplateId was provided.");
		try
		{		
			// Delete the selected entry by using the numeric groupTemplateId.
			GroupTemplateDao req = BusinessLogicRegistry.getInstance( GroupTemplateDao.class );
			req.deleteGroupTemplate(groupTemplateId, con);
		}
		catch( BoException e ) { 
			throw new ErrorCodeException("Group template could not be deleted: " + e.getMessage(), 500, e ); 
		}
	}	
	
	/**
	 * Returns the HTML template for this REST call: the details dialog if a
	 * parameter is given, otherwise the create dialog.
	 * @return the HTML template
	 */
	@Override
	public StringBuilder getTemplateBuilder()
	{
		if (isRedirectEnabled()) {
			return this.buildDetailsDialog();
		} else {
			return this.buildCreateDialog();
		}
		
		
	}
	
	/**
	 * Template used for creating and updating
	 **/
	private final StringBuilder buildCreateDialog() {
		StringBuilder httpText = loadTemplate("pattern/pattern_grouptemplate_dialog_create_update.html");

		// resultMap holds whatever the preceding GET list or POST create stored.
		httpText.append(this.renderMap(this.resultMap, "grouptemplate", true));
		
		return httpText;
	}
	
	/**
	 * Template used for showing details of a group template
	 **/
	private final StringBuilder buildDetailsDialog() {
		StringBuilder htmlTemplate = loadTemplate("pattern/pattern_grouptemplate_dialog_create_update.html");
		htmlTemplate.append(loadTemplate("pattern/pattern_grouptemplate_details.html"));
		
		// Placeholders are filled after both templates are joined, so the create/update part and
		// the details part get the same values from resultMap.
		StringUtils.fillPlaceholders(htmlTemplate, toStringMap(this.resultMap));
		
		return htmlTemplate;
	}
}
