/*
 * Runs a list of textual init commands for one organization, reading each command from a
 * JobStatusRecord's job name and writing the outcome back into that record as done flag and
 * status. A command is matched by a case-insensitive prefix: CREATE PINACCOUNT, CREATE USERGROUP,
 * GRANT ACCESS, ADD TRUSTCENTER, START CRL DOWNLOAD FOR or SET, and anything else is marked not
 * done. Each branch catches its own exceptions, so one failing command does not stop the later
 * ones. SET hands over to setLogLevel, which checks the level against an allowed list and writes
 * it into the first SecPKILogLevel row.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import welroren.log.bo.SecPKILogLevel;
import welroren.secpki.bo.TrustedCA;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;

public class InitCommandExecutor
{
  /**
   * Server thread handed to every manager, DAO and service created here; its user ID is the acting
   * user when a PIN account is created.
   */
  private SecAppServerThread context;
  
  public InitCommandExecutor(SecAppServerThread context)
  {
    this.context = context;
  }
  
  /**
   * Commands run in list order on the caller's connection; this method itself issues no commit or
   * rollback.
   */
  public void executeCommands(List<JobStatusRecord> commands, Long orgId, Connection connection)
  {
    for (JobStatusRecord jobStatus : commands)
    {
      
      // Only an upper-cased copy is used for prefix matching, so keywords are case-insensitive
      // while the arguments keep their case.
      String command = jobStatus.getJobName().trim();
      
      // Declared inside the loop, so the trust center name-to-ID map and its detail service start
      // out null for every command and are filled at most once per command.
      HashMap<String, Long> trustcenters = null;
      TrustCenterDetail trustCenterDetail = null;
      
      if(command.toUpperCase().startsWith("CREATE PINACCOUNT"))
      {
        try
        { 
          // Expected form is CREATE PINACCOUNT "account","pin","group",...; one separator
          // character after the keyword is skipped, and substring(1) drops the opening quote.
          command = command.substring("CREATE PINACCOUNT".length() + 1).trim();
          // Trace for CREATE PINACCOUNT "alice","1234","admins": the first token with delimiters
          // quote and comma gives alice; switching to the quote as only delimiter consumes the ","
          // between quotes and then yields 1234 untrimmed, so a PIN may contain commas but an
          // account name may not.
          StringTokenizer tokenizer = new StringTokenizer(command.substring(1),"\",");
          String account = tokenizer.nextToken().trim();
          tokenizer.nextToken("\"");
          String pin = tokenizer.nextToken();
          tokenizer.nextToken("\"");
          
          List<String> groups = new ArrayList<String>();
          // Each pass reads one group name and then consumes the "," separating it from the next;
          // when the last group is read only a closing quote remains, so hasMoreTokens is false
          // and the loop ends.
          while(tokenizer.hasMoreTokens())
          {
            groups.add(tokenizer.nextToken().trim());
            if(tokenizer.hasMoreTokens())
              tokenizer.nextToken("\"");
          }
          
          CreateAccountRequest createAccountRequest = new CreateAccountRequest();
          PinAccountManager pinAccountManager = new PinAccountManager(
          AppContext.getCurrent(), context);
          
          createAccountRequest.setPin(pin);
          createAccountRequest.setAccount(account);
          PinResponse res = pinAccountManager.createPinAccount(connection, context.getUserId(), orgId, createAccountRequest);
          Logger.logVerbose("INIT: create PINACCOUNT: Status "+res.getStatusCode()+" "+res.getStatusMsg());
          // A non-zero status means the account was not created; the record takes the response
          // message and no groups are assigned.
          if( res.getStatusCode() != 0 )
          {
            jobStatus.setDone(false);
            jobStatus.setStatus(res.getStatusMsg());
          }
          else
          {
            if(!groups.isEmpty())
            {
              UserRoleDao2 userRoleDao = new UserRoleDao2(AppContext.getCurrent(), context);
              
              SecSignIdMemberRequest addMemberRequest = new SecSignIdMemberRequest();
              // The new account's ID is narrowed to int for the membership request.
              addMemberRequest.setUserIdId(res.getPin().getId().intValue());
              addMemberRequest.setUserGroupNames(groups.toArray(new String[0]));
              
              // A non-zero status here throws, so the catch below marks the record failed even
              // though the account creation already returned success.
              if (userRoleDao.updateUserRoles(connection, addMemberRequest).getStatusCode() != 0)
                throw new StatusException("INIT: group unknown: "+groups);

              Logger.logVerbose("INIT: added PINACCOUNT to usergroup: Status "+res.getStatusCode()+" "+res.getStatusMsg());
            }
            jobStatus.setDone(true);
            jobStatus.setStatus("OK");
          }
        }
        catch (Exception e)
        {
          Logger.logException(e, "Failed to create a PIN account");
          jobStatus.setDone(false);
          jobStatus.setStatus(e.toString());
        }        
      }
      else
      if(command.toUpperCase().startsWith("CREATE USERGROUP"))
      {
        try
        { 
          // Expected form is CREATE USERGROUP "name"; only the first token, up to a quote or
          // comma, becomes the group name.
          command = command.substring("CREATE USERGROUP".length() + 1).trim();
          StringTokenizer tokenizer = new StringTokenizer(command.substring(1),"\",");
          String group = tokenizer.nextToken().trim();
          
          
          // The new group is created only when a group named SysAdmin already exists in the
          // organization; without it nothing is created, yet the record is still marked OK.
          UserGroup userGroupTemplate = new UserGroup();
          userGroupTemplate.setName("SysAdmin");
          userGroupTemplate.setOrgId(orgId);
          userGroupTemplate.setMaxBoNr(1L);
          
          UserGroupDao2 userGroupDao = new UserGroupDao2(AppContext.getCurrent(), context);
          List<UserGroup> groups = userGroupDao.findByExample(userGroupTemplate, connection);          
          if(!groups.isEmpty())
          {
            UserGroup userGroup = new UserGroup();
            userGroup.setName(group);
            userGroup.setOrgId(orgId);
            userGroupDao.createWithOptions(group, orgId, connection, true); 
            Logger.logVerbose("INIT: New usergroup with name '"+group+"' for orgID "+orgId+" created.");
            AppContext.getCurrent().getEventLog().logEvent(connection, 
              2400L, "New usergroup with name '"+group+"' for orgID "+orgId+" created.", orgId);
          }

          // The group name is written to the record's error-message field on success as well.
          jobStatus.setErrorMessage(group);
          jobStatus.setDone(true);
          jobStatus.setStatus("OK");
        }
        catch (Exception e)
        {
          Logger.logException(e, "Failed to create a user group");
          jobStatus.setDone(false);
          jobStatus.setStatus(e.toString());
        }        
      }
      else
      if(command.toUpperCase().startsWith("GRANT ACCESS"))
      {
        try
        { 
          // Expected form is GRANT ACCESS "group","process"; e.g. "admins","a.b.proc" gives group
          // admins and, after the "," token is consumed, process a.b.proc.
          command = command.substring("GRANT ACCESS".length() + 1).trim();
          StringTokenizer tokenizer = new StringTokenizer(command.substring(1),"\",");
          String group = tokenizer.nextToken().trim();
          tokenizer.nextToken("\"");
          String process = tokenizer.nextToken();

          UserGroup userGroupTemplate = new UserGroup();
          userGroupTemplate.setName(group);
          userGroupTemplate.setOrgId(orgId);
          userGroupTemplate.setMaxBoNr(1L);
          
          UserGroupDao2 userGroupDao = new UserGroupDao2(AppContext.getCurrent(), context);
          List<UserGroup> groups = userGroupDao.findByExample(userGroupTemplate, connection);          
          // When the group is missing, or the process name does not resolve, nothing is granted
          // and the record still ends as done.
          if(!groups.isEmpty())
          {
            UserGroup foundGroup = groups.get(0);
            DataProcessService psi = new DataProcessService(AppContext.getCurrent(), context);        
            DataProcess dataProcess = (DataProcess) psi.resolveDotComName(process.trim(), connection);
            if (dataProcess != null)
            {
              ProcessAccessService processAccessService = new ProcessAccessService(AppContext.getCurrent(), context);
              
              ProcessAccess processAccessTemplate = new ProcessAccess();
              processAccessTemplate.setDataProcessId(dataProcess.getId());
              processAccessTemplate.setUserGroupId(foundGroup.getId());
              processAccessTemplate.setDenied(Boolean.FALSE);
              
              // Counts existing non-denied rows for this process and group, so a repeated command
              // creates no duplicate row and instead leaves a non-null status.
              long accessCount = processAccessService.countRows(processAccessTemplate, connection);
              if (accessCount == 0)
              {
                processAccessService.save(processAccessTemplate, connection, false);
                Logger.logVerbose("INIT: New userrole between usergroup '"+group+"' and process '"+process+"' created.");
                AppContext.getCurrent().getEventLog().logEvent(connection,
                  2000L, "New userrole between usergroup '"+group+"' and process '"+process+"' created.", orgId);
              } 
              else 
                jobStatus.setStatus("Userrole between usergroup '"+group+"' and process '"+process+"'.");              
            }
          }

          jobStatus.setErrorMessage(group);
          jobStatus.setDone(true);
          // OK is set only while the status is still null, so the message set for an existing
          // access, or any status the record already carried, is kept.
          if (jobStatus.getStatus() == null) jobStatus.setStatus("OK");
        }
        catch (Exception e)
        {
          Logger.logException(e, "Failed to grant access of a user group to a process");
          jobStatus.setDone(false);
          jobStatus.setStatus(e.toString());
        }        
      }
      else
      if(command.toUpperCase().startsWith("ADD TRUSTCENTER"))
      {
        try
        { 
          // The trust center name is everything after the keyword and one separator character,
          // unquoted.
          String whitelistName = StringUtils.unquote(command.substring("ADD TRUSTCENTER".length() + 1));
          if (null == whitelistName || whitelistName.isEmpty())
            throw new Exception("No trustcenter name given in request '"+command+"'.");
          
          // Builds a name-to-ID map of all trusted CAs; if two CAs share a name, the one listed
          // later wins.
          if (null == trustcenters)
          {
            if (null == trustCenterDetail)
              trustCenterDetail = new TrustCenterDetail(AppContext.getCurrent(), context);
            trustcenters = new HashMap<String,Long>();
            for (TrustedCA ltrustcenter : trustCenterDetail.getTrustedCAs(connection))
              trustcenters.put(ltrustcenter.getName(), ltrustcenter.getId());
          }
          
          TrustedCAAccessService trustedCAAccessService = null;
          
          if (null == trustedCAAccessService)
            trustedCAAccessService =
              new TrustedCAAccessService(AppContext.getCurrent(), context);
          // Lookup is by exact, case-sensitive name; an unknown name throws, and its message
          // becomes the record's status.
          Long trustcenterId = trustcenters.get(whitelistName);
          if (null == trustcenterId)
            throw new Exception("Trustcenter '"+whitelistName
              +"' could not be found in SecPKI's data base.");
          trustedCAAccessService.addTrustedCAAccessIfMissing(trustcenterId, orgId, connection);
          String message = "INIT: Added Trustcenter '"+whitelistName+"' with ID '"
              +trustcenterId+"' to org "+orgId+".";
          Logger.logVerbose(message);
          AppContext.getCurrent().getEventLog().logEvent(connection, 
            3100L, message, orgId);

          jobStatus.setDone(true);          
          jobStatus.setStatus("OK");
        }
        catch (Exception e)
        {
          Logger.logException(e, "Failed to add a trust center");
          jobStatus.setDone(false);
          // The exception message is preferred as status because the messages thrown above name
          // the missing trust center; toString is the fallback when there is none.
          jobStatus.setStatus(null == e.getMessage() ? e.toString() : e.getMessage());
        }        
      }
      else
      if(command.toUpperCase().startsWith("START CRL DOWNLOAD FOR"))
      {
        try
        { 
          String trustcenterName = StringUtils.unquote(command.substring("START CRL DOWNLOAD FOR".length() + 1));
          if (null == trustcenterName || trustcenterName.isEmpty())
            throw new Exception("No trustcenter name given in request '"+command+"'.");

          // The suffix " AND LOAD CRL" is 13 characters long and matched in any case; e.g. "CA1
          // and load crl" becomes "CA1" with loadCRL set to true.
          boolean loadCRL = trustcenterName.toUpperCase().endsWith(" AND LOAD CRL");
          if (loadCRL)
            trustcenterName = trustcenterName.substring(0, trustcenterName.length()-13);

          if (null == trustCenterDetail)
            trustCenterDetail = new TrustCenterDetail(AppContext.getCurrent(), context);
          
          if (null == trustcenters)
          {
            trustcenters = new HashMap<String,Long>();
            for (TrustedCA ltrustcenter : trustCenterDetail.getTrustedCAs(connection))
              trustcenters.put(ltrustcenter.getName(), ltrustcenter.getId());
          }
          
          Long trustcenterId = trustcenters.get(trustcenterName);
          if (null == trustcenterId)
            throw new Exception("Trustcenter '"+trustcenterName
              +"' could not be found in SecPKI's data base.");
          // The trust center ID is narrowed to int for the download call.
          trustCenterDetail.startCrlDownload(trustcenterId.intValue(), loadCRL, connection);
          String message = "INIT: Started CRL download for Trustcenter '"+trustcenterName+"' with ID '"
              +trustcenterId+ (loadCRL ? "' and loaded CRL." : "'.");
          Logger.logVerbose(message);
          AppContext.getCurrent().getEventLog().logEvent(connection, 
            3100L, message, orgId);

          jobStatus.setDone(true);          
          jobStatus.setStatus("OK");
        }
        catch (Exception e)
        {
          Logger.logException(e, "Failed to start a CRL download");
          jobStatus.setDone(false);
          jobStatus.setStatus(null == e.getMessage() ? e.toString() : e.getMessage());
        }        
      }
      else
      if(command.toUpperCase().startsWith("SET "))
      {
        try
        { 
          // The parameter part after "SET " is unquoted and then lower-cased, so the parameter
          // names below match in any case.
          String commandLc = StringUtils.unquote(command.substring("SET ".length()));
          if (null == commandLc || commandLc.isEmpty())
            throw new Exception("No parameter name given in request '"+command+"'.");
          
          commandLc = commandLc.toLowerCase();

          String rightSide = null;
          Integer value = null;
          // Each parameter has two accepted names; rightSide is only the label used in the log and
          // event message.
          if (commandLc.startsWith("log.jdbc.debuglevel") || commandLc.startsWith("jdbcloglevel"))
          {
            rightSide = "JDBCLOGLEVEL";
            value = setLogLevel(commandLc,
              new int[]{ 0, 1, 2, 3 }, true, command, connection);
          }
          else if (commandLc.startsWith("log.maxlogtype") || commandLc.startsWith("loglevel"))
          {
            rightSide = "LOGLEVEL";
            value = setLogLevel(commandLc,
              new int[]{ 0, 10, 20, 30, 40, 50, 60 }, false, command, connection);
          }
          else
            throw new Exception("Cannot evaluate request '"+command+"'.");
          
          String message = "INIT: SET "+rightSide+" TO " + value;
          Logger.logVerbose(message);
          AppContext.getCurrent().getEventLog().logEvent(connection, 
            3100L, message, orgId);

          jobStatus.setDone(true);          
          jobStatus.setStatus("OK");
        }
        catch (Exception e)
        {
          Logger.logException(e, "Failed to set the log level");
          jobStatus.setDone(false);
          jobStatus.setStatus(null == e.getMessage() ? e.toString() : e.getMessage());
        }        
      }
      else
      {
        // Unrecognised commands are reported with their trimmed text.
        jobStatus.setDone(false);
        jobStatus.setStatus("Unknown command '" + command + "'");
      }
    }
    
  } // executeCommands

  
  /**
   * Set the log level to a given value.
   *
   * @param commandLc - lower case command line.
   * @param allowedLevels - the numerical values the wished level is allowed to have.
   * @param jdbClevelFlag - <CODE>true</CODE> to set the JDBC log level,
   *   <CODE>false</CODE> to set the general log level.
   * @param originalCommand - the original (with upper and lower case) command for error messages.
   * @param conn - the connection for querying or changing the data base.
   *
   * @return the value that has been set.
   * 
   * @exception StatusException on errors.
   * @exception LookupException on errors.
   * @exception SQLException on errors.
   */
  private final Integer setLogLevel(
    String commandLc,
    int[] allowedLevels,
    boolean jdbClevelFlag,
    String originalCommand,
    Connection conn)
  throws StatusException, LookupException, SQLException
  {
    // The value starts after the first '=', or after the first space when there is no '='; e.g.
    // "loglevel=20" gives posDelim 8 and level text "20".
    Integer value = null;
    int posDelim = commandLc.indexOf('=');
    if (posDelim < 0)
      posDelim = commandLc.indexOf(' ');
    // Fails when the delimiter is the last character, e.g. "loglevel=" has length 9 and posDelim
    // 8; with no delimiter at all posDelim is -1, so the whole text is parsed and fails as a
    // number.
    if (commandLc.length() > posDelim + 1)
    {
      commandLc = commandLc.substring(posDelim + 1);
      String levelTxt = StringUtils.unquote(commandLc);
      try
      {
        value = Integer.valueOf(levelTxt);
        boolean isAllowed = false;
        for (int allowedValue : allowedLevels)
          isAllowed |= value == allowedValue;
        if (!isAllowed)
          throw new StatusException("Value "+value
            +" for "+(jdbClevelFlag ? "JDBC " : "")
            +"log level in request '"+originalCommand+"' is not allowed.");
      }
      catch (Exception e)
      {
        // Also wraps the not-allowed StatusException thrown just above, so callers always get this
        // message, with the original exception as its cause.
        throw new StatusException("Cannot evaluate value for "
          +(jdbClevelFlag ? "JDBC " : "")
          +"log level in request '"+originalCommand+"'.",
          e);
      }
      
      // Without a current application context the server ID is -1, and all log level rows are
      // loaded instead of only those for this server.
      long serverId = null == AppContext.getCurrent() ? -1
        : AppContext.getCurrent().getServerId();
      LogLevelDao logLevelDao = new LogLevelDao(AppContext.getCurrent(), context);
      SecPKILogLevel filter = new SecPKILogLevel();
      List<SecPKILogLevel> existingLevels;
      
      if (serverId >= 0)
      {
        filter.setSecPKIServerId(serverId);
        existingLevels = logLevelDao.findByExample(filter, conn);
      }
      else
        existingLevels = logLevelDao.loadAll(conn);
      if (existingLevels.isEmpty())
        throw new StatusException("Data base table 'SecPKILogLevel' "
          +(serverId < 0 ? "is empty." : ("has no entry for serverId "+serverId+".")));
      // Only the first matching row is changed and written back by the upsert.
      SecPKILogLevel level = existingLevels.get(0);
      if (jdbClevelFlag)
        level.setJdbcDebugLevel(value);
      else
        level.setMaxLogLevel(value);
      logLevelDao.upsertBo(level, conn);
    }
    else
      throw new StatusException("Cannot evaluate value for "
        +(jdbClevelFlag ? "JDBC " : "")
        +"log level in request '"+originalCommand+"'.");
    // Reached only after a successful upsert, so the returned value is never null.
    return value;
  } // setLogLevel

}
