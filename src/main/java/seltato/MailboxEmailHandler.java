package seltato;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.secpki.bo.Email;
import welroren.secpki.bo.EmailRecipient;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * REST API endpoint implementation to list, show and delete the e-mails
 * in the inboxes the logged-in user may access.
 */
public class MailboxEmailHandler extends RestRequestHandler
{
	/**
	 * IDs of the matching e-mails in list order, used while rendering the e-mail list.
	 */
	private List<String> matchedIds = new ArrayList<>();

	@Override
	protected void executeGet(AppContext session, Connection connection)
		throws SQLException, StatusException, ErrorCodeException
	{
		// When isRedirectEnabled() is true, GET addresses one e-mail by the ID in the first path
		// parameter; otherwise the paged list is returned.
		if (isRedirectEnabled())
		{
			String emailId = getParam(0);
			// The first REST path parameter is the e-mail's ID. If the 2nd parameter is "attachment",
			// then the details of the matching e-mail attachment must be retrieved and returned:
			if (getParamCount() > 1 && getParam(1).equalsIgnoreCase("Attachment"))
			{
				// An attachment path must be exactly {id}/Attachment/{mimePartIndex}; any other
				// length gives HTTP 400.
				if (getParamCount() != 3)
				{
					String message = "Invalid path to get the attachment of an e-mail.";
					Logger.logError(message + " " + this.params);
					throw new ErrorCodeException(message, 400);
				}
				String mimePartIndex = getParam(2);
				// mimePartIndex must be a decimal integer, since getEmailDetails parses it with
				// Integer.valueOf.
				resultMap = getEmailDetails(emailId, mimePartIndex, session, connection);
			}
			else
				resultMap = getEmailDetails(emailId, null, session, connection);
		}
		else
		{
			resultMap = listEmails(session, connection);
		}
	}

	@Override
	protected void executePost(AppContext session, Connection connection)
		throws ErrorCodeException
	{
		// POST is not supported.
		throw methodNotAllowedError();
	}

	@Override
	protected void executePut(AppContext session, Connection connection)
			throws SQLException, StatusException, ErrorCodeException
	{
		if (isRedirectEnabled())
		{
			String[] emailIds = null;
			// "all" becomes one null ID, which deleteEmails treats as every e-mail in the user's
			// accessible inboxes.
			if (getParam(0).equalsIgnoreCase("all"))
				emailIds = new String[]{null};
			else
				emailIds = getParamArray(0);
			deleteEmails(emailIds, session, connection);
			return;
		}
		// Without the ID path parameter, PUT is rejected as a wrong parameter count.
		throw wrongParameterCountError();
	}
	
	/**
	 * Returns the paged list of e-mails in the inboxes the currently logged in user may access.
	 */
	private final Map<String, Object> listEmails(AppContext session, Connection connection)
			throws SQLException, StatusException, ErrorCodeException
	{
		if (!serverSession.verifyCredentials("welroren.secsignid.rest.mailbox.v1.Email.getEmailList",
				session, connection))
			throw new ErrorCodeException("User '" + serverSession.getUserName() +
					"' is not allowed to get the list of e-mails.", 403);

		Objects.requireNonNull(serverSession.getUserIdObject(), "Cannot find e-mails in inboxes since the logged-in UserId is null.");

		// Build a filter for the e-mails in the user's accessible inboxes:
		Email email = createInboxEmailFilter(session, connection);
		
		// Sort by the current sortByColumn and its current sortAsc state:
		String sort = getSortByColumn("DateCreated");
		boolean rising = getSortAsc(false);
		// With the defaults this gives "DateCreated DESC", newest e-mails first.
		String sortOrder=sort.trim()+" "+(rising?"ASC":"DESC");
		email.setOrderBy(sortOrder);

		// What columns of Email do we need?
		Email mapper = new Email();
		// The fields set here pick the columns the list shows: ID, subject, creation date, last
		// failure and sender.
		mapper.setId(1L);
		mapper.setSubject("");
		mapper.setDateCreated(new Date());
		mapper.setLastFailure(1L);
		mapper.setMailfrom(""); // the sender
		email.setFilter(mapper);

		// This is the pagination option based on the browser's current resultListStartIndex and resultListMaxLen:
		Long resultListStartIndex = getResultListStartIndex();
		Long resultListMaxLen = getResultListMaxLen();
		if (null != resultListMaxLen)
		{
			// The limit covers every row up to the end of the requested page because rows before
			// the start index are skipped in memory later; e.g. start 40 and max length 20 fetch
			// 60 rows and return the rows at positions 40 to 59.
			long limit = resultListMaxLen;
			// Limit the query to the rows up to the end of the current page,
			// and use the limit as progressMax.
			if (null != resultListStartIndex)
				limit = limit + resultListStartIndex;
			email.setLimit(limit);
			progressMax = limit;
		}
		else
			progressMax = 100L; // just for displaying something

		// Set the progress to 0 and the customPath to the constant "Query database for matching e-mails"
		// until the next query starts.
		progress = 0L;
		customPath = "Query database for matching e-mails";
		
		// finalizeQuery runs only after order, column filter and limit are set.
		email.finalizeQuery();
		
		IncomingMailProcessor emailProcessor = new IncomingMailProcessor(session, getAuthContext());
		List<Email> result = emailProcessor.findByExample(email, connection);
		List<Email> emails = null;
		// With no rows, emails stays null and the map holds only the paging entries, with
		// overallResultCount 0.
		if (!result.isEmpty())
		{
			// Update the progressMax to the length of the result set
			// so that the GUI can display the progress of the queries.
			emails = new ArrayList<Email>(result.size());
			if (!result.isEmpty())
			{
				// progressMax is reset to the real row count once the rows are known.
				progressMax = result.size();
				for (Email e: result)
				{
					progress += 1L;
					customPath = "Query database for e-mail with ID " + e.getId();
					// Cancellation is checked once per row, so a long list stops at the next
					// e-mail.
					if (cancelled)
						throw new StatusException("The retrieval of e-mails was canceled");
					Email mapper2 = new Email();
					mapper2.setId(e.getId());
					// Each listed e-mail is loaded again by its ID alone to get the full row;
					// anything but exactly one row ends the whole list with a StatusException.
					List<Email> result2 = emailProcessor.findByExample(mapper2, connection);
					long currResultCount = result2.size();
					if (currResultCount != 1L)
						throw new StatusException("The query for Email with ID = (" + e.getId() +
								" has returned " + currResultCount + " results instead of exactly one.");
					emails.add(result2.get(0));
				}
			}
		}
		// The e-mail list is paged with the given paging information.
		Map<String,Object> resultMap = new LinkedHashMap<>();
		customPath = "Query database for overall number of matching e-mails";
		long overallResultCount = 0L;
		if (null != emails)
		{
			// Without a page length all rows were fetched, so their number is already the total.
			if (null != resultListMaxLen)
			{
				// The overall result count is counted without any limit or order:
				email.setLimit(0L);
				email.setOrderBy(null);
				overallResultCount = emailProcessor.countAll(email, connection);
				Logger.logVerbose("The query for e-mails has " + overallResultCount + " results but only the"
						+ " first " + resultListMaxLen + " will be returned to the browser since the browser"
						+ " did not want the whole list.");
			}
			else
				overallResultCount = emails.size();

			// Compute start index with default value of 0.
			long startIndex = 0L;
			if (null != resultListStartIndex)
				startIndex = resultListStartIndex;

			Logger.logVerbose("Parsing the matching e-mails.");
			try
			{
				// Add each e-mail from the start index on to the result map.
				long i = 0L;
				long j = 0L;
				// matchedIds is rebuilt on each list call; it holds the page order and lets
				// rendering skip the paging entries kept in the same map.
				this.matchedIds = new ArrayList<>();
				for (Email email2: emails)
				{
					if (cancelled)
						throw new StatusException("The retrieval of e-mails was canceled");
					
					// Rows before the start index were fetched only to reach the page and are
					// skipped here.
					if (i >= startIndex)
					{
						resultMap.put(email2.getId().toString(), buildEmailMap(email2, false, null, connection));
						this.matchedIds.add(email2.getId().toString());
						j++;
						// Progress is logged every 100 matching e-mails.
						if ((j % 100L) == 0L)
							Logger.logVerbose("So far " + j + " e-mails match the query.");
					}
					i++;
				}
				Logger.logVerbose("Overall " + j + " e-mails match the query.");
			}
			catch (Exception ex)
			{
				// Any failure while building the maps, a cancel included, is passed on as a
				// StatusException with its message kept.
				throw new StatusException("Failed to generate a REST response list for the e-mails"
						+ " found in the user's inboxes in the database: " + ex.getMessage(), ex);
			}
		}
		// Store the paging information for the list of e-mails.
		resultMap.put("overallResultCount", overallResultCount);
		// The paging values go back as received, null included.
		resultMap.put("resultListMaxLen", resultListMaxLen);
		resultMap.put("resultListStartIndex", resultListStartIndex);
		return resultMap;
	}
	
	/**
	 * Creates a filter to retrieve e-mails from the client's accessible inboxes.
	 */
	private final Email createInboxEmailFilter(AppContext session, Connection connection)
			throws ErrorCodeException, SQLException, StatusException
	{
		// Retrieve the workflow templates available to the current user:
		List<WorkflowTemplate> templates = WorkflowTemplateLoader.loadTemplatesForAdmin(
				getSecSignIdForUser(getSessionUserId(), session, connection), getSessionOrgId(), session, connection);
		
		// Convert the loaded list of workflow templates to a list of IDs of non-null inboxes:
		Email filter = new Email();
		if (!templates.isEmpty())
		{
			// Templates without an inbox are dropped.
			List<Long> inboxIds = templates.stream()
				.map(WorkflowTemplate::getEmailInboxId).filter(Objects::nonNull)
				.collect(Collectors.toList());
			if (inboxIds.isEmpty())
				return filter;
			try
			{
				// Restrict the query to the e-mails in these inboxes:
				filter.addPatternCondition("emailinboxid", 12, inboxIds);
			}
			catch (BoException ex)
			{
				// A failure to build the inbox sub-query gives HTTP 400.
				throw new ErrorCodeException("Could not prepare the EmailInboxAccess"
					+ " sub SQL statement to query the list of e-mails in the inbox: "
					+ ex.getMessage(), 400, ex);
			}
		}
		return filter;
	}

	/**
	 * Returns the details of one e-mail from the inboxes the currently logged in user may access.
	 * If mimePartIndex is not null, then only that MIME part is returned as attachment.
	 */
	private final Map<String, Object> getEmailDetails(String emailId, String mimePartIndex,
			AppContext session, Connection connection)
			throws SQLException, StatusException, ErrorCodeException
	{
		if (!serverSession.verifyCredentials("welroren.secsignid.rest.mailbox.v1.Email.getEmailList",
				session, connection))
			throw new ErrorCodeException("User '" + serverSession.getUserName() +
					"' is not allowed to read details of e-mails.", 403);
		
		Objects.requireNonNull(serverSession.getUserIdObject(), "Cannot retrieve e-mail details since the logged-in UserId is null.");
	
		// Build a filter for the e-mails in the user's accessible inboxes
		// and restrict it to the given ID.
		Email email = createInboxEmailFilter(session, connection);
		// The ID is added to the inbox filter, so the lookup is limited by both.
		email.setId(Long.valueOf(emailId));
	
		IncomingMailProcessor emailProcessor = new IncomingMailProcessor(session, getAuthContext());
		List<Email> emails;
		try
		{
			emails = emailProcessor.findByExample(email, connection);
		}
		catch (Exception ex)
		{
			throw new ErrorCodeException("The e-mail with ID '" + emailId
					+ "' cannot be retrieved from the database: " + ex.getMessage(),
					500, ex);
		}
		int rows = emails.size();
		// No row, which includes an ID outside the filter, ends in a StatusException rather than
		// an empty result.
		if (1 != rows)
			throw new StatusException("The details query for the e-mail with ID '" + emailId
					+ "' in the table Email has found " + rows + " rows instead of one.");
		Email emailResult = emails.get(0);
	
		// Render the details of emailResult to a Map<String,Object>.
		try
		{
			// A non-numeric mimePartIndex throws inside this try and is reported as a
			// StatusException.
			return buildEmailMap(emailResult, true, mimePartIndex == null ? null : Integer.valueOf(mimePartIndex), connection);
		}
		catch (Exception ex)
		{
			throw new StatusException("Could not convert the the results of the details query for the e-mail with ID '"
					+ emailId + "' to a REST response: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Deletes one or more e-mails if the currently logged-in user has access to the e-mail's inbox.
	 * 
	 * @param emailIds the non-empty string array of e-mail IDs to delete.
	 * If some element is null, this method deletes ALL the user's currently accessible e-mails.
	 * @param session the database session.
	 * @throws ErrorCodeException if the current UserId is not authorized or an unexpected database error occurs.
	 */
	private final void deleteEmails(String[] emailIds, AppContext session, Connection connection)
		throws ErrorCodeException, StatusException, SQLException
	{
		if (!serverSession.verifyCredentials("welroren.secsignid.rest.mailbox.v1.Email.deleteMails",
				session, connection))
			throw new ErrorCodeException("User '" + serverSession.getUserName() +
					"' is not allowed to delete e-mails.", 403);

		IncomingMailProcessor emailProcessor = new IncomingMailProcessor(session, getAuthContext());
		EmailRecipientDao dao = new EmailRecipientDao(session, getAuthContext());

		progress = 0L;
		// One progress step per array element; an "all" request counts as a single step.
		progressMax = emailIds.length;
		Objects.requireNonNull(serverSession.getUserIdObject(), "Cannot delete e-mails in inboxes since the logged-in UserId is null.");
		for (String currEmailId: emailIds)
		{
			if (cancelled)
				throw new StatusException("The deletion of e-mails was canceled.");
			
			// A null element leaves the ID unset on the filter, which is how an "all" request
			// reaches every accessible e-mail.
			Long emailId = null == currEmailId ? null : Long.valueOf(currEmailId);
    		// The filter is rebuilt for each ID, since setId changes it.
    		Email email = createInboxEmailFilter(session, connection);
    		email.setId(emailId);

    		progress = progress + 1L;
    		customPath = "Deleting e-mail with ID " + email.getId() + ".";

    		// The EmailRecipient rows of the e-mails the filter matches are deleted first.
    		try
    		{
    			// If this fails, the Email row of this ID stays and the IDs after it are not
    			// processed.
    			EmailRecipient recipient = new EmailRecipient();
    			recipient.addPatternCondition("emailId", 12, email);
    			dao.deleteByPattern(recipient, connection);
    		}
    		catch (Exception ex)
    		{
    			throw new ErrorCodeException("The EmailRecipient rows for the e-mail with ID '" + emailId
    				+ "' could not be deleted: " + ex.getMessage(), 500, ex);
    		}

    		// An e-mail in the Email table can be deleted directly by its emailId computed
    		// from the currEmailId String parameter.
    		long rows;
    		try
    		{
   	    		rows = emailProcessor.deleteMatching(email, connection);
    		}
    		catch (Exception ex)
    		{
    			throw new ErrorCodeException("The entry '" + email.getId()
    				+ "' in the table Email cannot be deleted: " + ex.getMessage(),
					500, ex);
    		}
    		// The one-row check applies only to a single ID; an "all" delete may remove any number
    		// of rows, zero included.
    		if (null != emailId && 1L != rows)
    			throw new StatusException("The deletion of the entry '" + email.getId()
    				+ "' in the table Email has deleted " + rows + " rows instead of one.");
		}
	}
	
	/**
	 * Retrieves the details of the given email belonging to one of
	 * the client's accessible inboxes.
	 * 
	 * @param email the e-mail.
	 * @param withAttachments if true, then the details will include all the file attachments of the e-mail.
	 * @param mimePartIndex if not null, only the MIME part with this index is returned.
	 * @return the e-mail details Map<String,Object> for rendering HTML.
	 */
	private static Map<String, Object> buildEmailMap(Email email, boolean withAttachments, Integer mimePartIndex, Connection connection)
	{
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("id", email.getId());
		resultMap.put("mailfrom", email.getMailfrom());
		resultMap.put("subject", email.getSubject());
		resultMap.put("date", email.getDateCreated());
		
		byte[] rootBodyPart = email.getRootBodyPart();
		// Size is in whole kilobytes rounded down: 3000 bytes give "2 KB", anything under 1024
		// bytes gives "0 KB".
		resultMap.put("size", rootBodyPart == null ? "empty" : (rootBodyPart.length / 1024) + " KB"); 
		if (withAttachments)
		{
			List<MimePart> mimeParts = new ArrayList<>();
			try
			{
				// Parse the raw e-mail and collect its MIME parts:
				MimePart structure = MimePart.parseBytes(null, rootBodyPart);
				// Parts are taken only from a multipart/mixed root or from mixed children of a
				// multipart/alternative root; a body that is not multipart counts as one part.
				if (structure instanceof MultipartPart root)
				{
					String type = root.getSubtype();
					if (type == null)
						Logger.logWarning("E-mail with ID " + email.getId() +
							" in the inbox is of type " + root.getContentType() +
							". Hence, its possible attachments cannot be displayed.");
					else if (type.equalsIgnoreCase("MIXED"))
					{
						// The position i in mimeParts is the mimePartIndex later used in the
						// attachment download path.
						for (int i = 0; i < root.getChildCount(); i++)
						{
							mimeParts.add((MimePart) root.getChildAt(i));
						}
					}
					else
					{
						// Only multipart/mixed and multipart/alternative e-mails are searched for attachments:
						if (type.equalsIgnoreCase("ALTERNATIVE"))
						{
							// Attachments may be in a multipart/mixed child of the alternative part:
							for (Enumeration child = root.children(); child.hasMoreElements();)
							{
								MimePart childPart = (MimePart)child.nextElement();
								// Only one level below the alternative part is searched.
								if ("MIXED".equalsIgnoreCase(childPart.getSubtype()))
								{
									for (Enumeration grandChild = childPart.children(); grandChild.hasMoreElements();)
									{
										MimePart grandChildPart = (MimePart)grandChild.nextElement();
										mimeParts.add(grandChildPart);
									}
								}
							}
						}
						else
						{
							Logger.logWarning("E-mail with ID " + email.getId() +
									" in the inbox is of type " + root.getContentType() +
									" (multipart, but not MIXED). Hence, its possible attachments cannot be displayed.");
						}
					}
				}
				else
					mimeParts.add(structure);
			}
			catch (IOException ex)
			{
				// The parse fails before any part is added, so the map then has no mail text and
				// an empty attachment list.
				Logger.logException(ex, "Cannot parse the e-mail with ID " + email.getId() + " in the inbox");
			}
			
			// This collects the attachments found in the e-mail:
			List<Map<String, Object>> attachmentsList = new ArrayList<>();
			resultMap.put("attachments", attachmentsList);
	
			for (int i = 0; i < mimeParts.size(); i++)
			{
				// With an index given, only the part at that position is handled; an index past
				// the end yields no attachment data.
				if (null == mimePartIndex || mimePartIndex.intValue() == i)
				{
					MimePart current = mimeParts.get(i);
					String mimePartName = current.getName();
					int mimePartType = current.getType();
					String filename = current.getFileName();
					String dateHeader = current.getHeader("Date");
					Logger.logInfo("Returning details about the MIME part name=" +
						mimePartName + ", type=" + mimePartType + ", file name=" +
						filename + ", date header=" + dateHeader);
					
					// MIME part types 0 and 1 hold the e-mail's text
					if (mimePartType == 0 ||
						mimePartType == 1)
					{
						String emailText = null;
						try
						{
							emailText = current.getText((String) null);
						}
						catch (UnsupportedEncodingException ex)
						{
							Logger.logException(ex);
							// The decode error text stands in for the mail text so the details can
							// still be shown.
							emailText = "E-mail text cannot be decoded: " + ex.getMessage();
							Logger.logError(emailText);
						}
						resultMap.put("mailtext", emailText);
					}
					else
					{
						Map<String, Object> attachment = new HashMap<>();
						// In single-part mode this sub map stays empty, since the data goes into
						// the root map.
						attachmentsList.add(attachment);
						if (null != mimePartIndex)
						{
							// Only the required attachment's filename and raw data is placed in the root map:
							resultMap.put("attachmentname", filename);
							resultMap.put("attachmentcontent", current.getRawData());
							HttpResponse response = new HttpResponse(current.getRawData(), filename);
							resultMap.put("attachment", response);
						}
						else
						{
							// Add the sub map for this MimePart.
							attachment.put("attachmentname", filename);
							// Attachment size is in whole kilobytes rounded down, like "size"; the
							// index is kept as a string for the download path.
							attachment.put("attachmentsize", (current.getRawData().length / 1024) + " KB");
							attachment.put("mimepartindex", Integer.toString(i));
						}
					}
				}
			}
		}
		return resultMap;
	}

	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return allowedMethodsGetPut;
	}

	/**
	 * Renders the e-mail list or the details of one e-mail.
	 */
	@Override
	public StringBuilder getTemplateBuilder()
	{
		// Without path parameters the list is rendered; any parameter means the details of one
		// e-mail.
		if (getParamCount() < 1)
			return renderEmailList();
		
		return renderEmailDetails();
	}

	/**
	 * Builds an HTML representation of the e-mail list result map using the preset REST pattern.
	 */
	private final StringBuilder renderEmailList()
	{
		// Render the e-mail list using the following pattern:
		StringBuilder html = getPatternText("pattern/pattern_email_list.html");

		// listcontainer
		StringBuilder listView = getPatternText("pattern/pattern_listview_start.html");
		html.append(listView);

		// This lists the text tokens of the list head in the listheader DIV.
		StringBuilder listHead = getPatternText("pattern/pattern_email_listhead.html");
		html.append(listHead);

		if (resultMap.isEmpty())
		{
			// This includes the empty list message if the resultMap did not contain any e-mails.
			StringBuilder emptyList = getPatternText("pattern/pattern_listview_empty.html");
			html.append(emptyList);
		}
		
		// Using the given result map, populate the overallResultCount, resultListMaxLen, and resultListStartIndex text tokens.
		Map<String,String> referenceMap = new HashMap<>();
		// And update the html's text tokens with the new values.
		StringUtils.replaceTokens(html, addPagingInfo(referenceMap, resultMap));

		// Fill the listcontent with matching entries from resultMap:
		// This loads a pattern_email_listitem.html template which is populated
		// with the details of each matching e-mail from the result set.
		StringBuilder listItemPattern = getPatternText("pattern/pattern_email_listitem.html"); 
		// matchedIds gives the page order and leaves out the paging entries in the same map.
		for (String currEmailId: this.matchedIds)
		{
			Object obj = resultMap.get(currEmailId);
			// E-mail entries are the HashMap values built by buildEmailMap; paging values are not
			// maps.
			if (obj instanceof HashMap)
			{
				Map<String,Object> map = (Map<String,Object>)obj;
				Map<String, String> nvp = toStringMap(map);
				StringBuilder listItem = new StringBuilder(listItemPattern);
				StringUtils.replaceTokens(listItem, nvp);
				html.append(listItem);
			}
		}

		// listcontainer.end
		StringBuilder listViewEnd=getPatternText("pattern/pattern_listview_end.html");
		html.append(listViewEnd);

		return html;
	} // end of renderEmailList()

	/**
	 * Builds an HTML representation of the details of one e-mail using the preset REST pattern.
	 */
	private final StringBuilder renderEmailDetails()
	{
		// The HTML is obtained from the pattern_email_details.html template.
		StringBuilder html = getPatternText("pattern/pattern_email_details.html");

		// Generate the Map<String, String> used to actually display the e-mail details.
		// This must use only the listed details values of the resultMap's root map:
		Map<String,String> detailsMap = toStringMapWithKeys(resultMap,
				new String[]{"ID", "rootBodyPart", "size", "mailfrom", "subject", "date"});
		StringUtils.replaceTokens(html, detailsMap);
		
		StringBuilder attachmentsHtml = getPatternText("pattern/pattern_listview_start.html");

		// This lists the text tokens of the list head in the listheader DIV.
		// The list displays only the attachment's filename.
		attachmentsHtml.append(getPatternText("pattern/pattern_email_attachment_listhead.html"));
		StringBuilder listItemPattern = getPatternText("pattern/pattern_email_attachment_listitem.html");
		
		// This loads a pattern_email_attachment_listitem.html template which is populated
		// with the name of each attachment.
		List<Map<String,Object>> attachments = (List<Map<String,Object>>)resultMap.get("attachments");
		if (null != attachments)
		{
			for (Map<String, Object> attachment: attachments)
			{
				Map<String, String> nvp = toStringMap(attachment);
				
				// If this attachment's e-mail has an ID, then this adds a nvp mapping
				// where the value of the HTML attribute href points to the attachment's
				// download URL, which is {base path}/{id}/Attachment/{mimepartindex}:
				Long emailId = (Long)resultMap.get("id");
				String mimePartIndex = nvp.get("%mimepartindex%");
				// The download link is added only when both the e-mail ID and the part index are
				// known, e.g. ID 42 and index 1 give "{base path}/42/Attachment/1"; otherwise the
				// item has no link value.
				if (null == emailId)
					Logger.logWarning("The ID of the e-mail is missing. Cannot render the e-mail attachment's download URL.");
				else if (null == mimePartIndex)
					Logger.logWarning("The MIME part index of the attachment is missing. Cannot render its download URL.");
				else
					nvp.put("%email_attachment_url%", getBasePath() + "/" + emailId + "/Attachment/" + mimePartIndex);
				
				StringBuilder listItem = new StringBuilder(listItemPattern);
				StringUtils.replaceTokens(listItem, nvp);
				attachmentsHtml.append(listItem);
			}	
		}
		attachmentsHtml.append(getPatternText("pattern/pattern_listview_end.html"));

		// The attachment list goes in after the details tokens were replaced, so tokens inside the
		// attachment HTML are not replaced by the details map.
		return StringUtils.replaceTokens(html,
				Collections.singletonMap("%attachmentslist%", attachmentsHtml.toString()), false);
	} // end of renderEmailDetails()
}
