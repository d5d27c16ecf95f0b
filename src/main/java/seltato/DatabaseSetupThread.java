/*
 * Handles two database setup requests: creating a database plus its user through an administrator
 * login, and creating the tables for one or more connection IDs. Both methods cast the request
 * from getRequest to their expected type and check it. They then work through the
 * ConnectionContext of each connection ID. They answer with a status 0 "OK" response via
 * sendResponse or, on any exception, with sendError carrying the exception message. The nested
 * ShutdownTask is a Runnable that ends the JVM after a delay.
 */
package seltato;

import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;

public class DatabaseSetupThread extends SeltaToRequestHandler 
{

	public DatabaseSetupThread (AppContext context, SecAppServerThread serverThread, Socket socket )
	{
		super (context, serverThread, socket );
	}


	/** 
	 * 	Create a database and its user for the given database connection
	 */
	public void createDatabaseUser () 
	{
		Connection dbadminConnection = null, dbConnection = null;
		try
		{
			// The cast throws ClassCastException for another request type; the catch below turns
			// that into an error reply like any other failure.
			final CreateDbUserRequest req = (CreateDbUserRequest) getRequest();
			if ( req == null )
				throw new StatusException ("ReqCreateDatabaseUser object missing in request.");

			// Each of the three request values is required; a null one raises a StatusException
			// whose message reaches the client through sendError.
			final String connectionId = req.getUserName();
			if (connectionId == null)
				throw new StatusException ("Database connection ID missing in ReqCreateDatabaseUser.");

			final String dbadmin = req.getPassword();
			if ( null == dbadmin )
				throw new StatusException ("Database administrator user name missing in ReqCreateDatabaseUser.");
			
			final String dbadminPassword= req.getDbName();
			if ( null == dbadminPassword )
				throw new StatusException ("Database administrator password missing in ReqCreateDatabaseUser.");
			
			Logger.logInfo("Will create the data base user for connection ID " + connectionId + ".");
			
			final ConnectionContext mysqlcontext = context.getConnectionContext(connectionId);
			
			// Refuses to run when the connection already has credentials, so this request does not
			// create a second user for it.
			if ( !mysqlcontext.needsCredentials() )
				throw new StatusException ("The database with connection ID '" + connectionId + "' has a valid user name and password already.");
			
			// Order matters: the database is created over the server-level connection before a
			// connection to that database is opened with the same administrator login.
			dbadminConnection = mysqlcontext.openServerConnection(dbadmin, dbadminPassword);
			mysqlcontext.createDatabase(dbadminConnection);

			dbConnection = mysqlcontext.openDatabaseConnection(dbadmin, dbadminPassword);
			// With auto-commit off, the user creation is applied only by the explicit commit
			// below; an exception before it skips the commit.
			dbConnection.setAutoCommit(false);

			mysqlcontext.createUser(req.getDbHost(), req.getDbSchema(), dbConnection);
			
			dbConnection.commit();


			// Despite its type name, this object carries the success reply: status code 0 and
			// message OK.
			final CreateDbUserErrorResponse errorResponse = new CreateDbUserErrorResponse();
			errorResponse.setStatusMsg( "OK");
			errorResponse.setStatusCode( 0 );

			Logger.logVerbose( "Create data base tables status: " + errorResponse.getStatusCode() + " " + errorResponse.getStatusMsg() );
			sendResponse( errorResponse, null );
		}
		catch(Exception e)
		{
            Logger.logException(e);
            sendError( "reqCreateDatabaseUser failed: " + e.getMessage() );
        }
		finally
		{
			// Both connections are closed whether or not the request succeeded; a close failure is
			// only logged, so the reply already sent stands.
			if (null != dbadminConnection )
			{
				try		{	dbadminConnection.close();  Logger.logInfo("First admin database connection (without selected database) closed.");	}
				catch (SQLException e)  { Logger.logException(e, "Could not close the first admin database connection (without selected database)"); }
			}
			
			if (null != dbConnection )
			{
				try		{	dbConnection.close();  Logger.logInfo("First admin database connection (without selected database) closed.");	}
				catch (SQLException e)  { Logger.logException(e, "Could not close the first admin database connection (without selected database)"); }
			}
		}
	}


	/**
	 * Runnable that logs the delay, sleeps for delayMillis and then terminates the JVM with exit
	 * status 0.
	 */
	class ShutdownTask implements Runnable 
	{
		private int delayMillis;

		@Override
		public void run()
		{
			// Integer division truncates the logged seconds, e.g. 2500 ms is logged as 2 seconds.
			Logger.logInfo("Brightgate CA will be shut down in " + (delayMillis / 1000) + " seconds.");
			try
			{
				Thread.sleep(delayMillis);
			}
			catch (Exception e)
			{
				Logger.logException(e);
			}
			// The exit happens even if the sleep was interrupted, since that exception is only
			// logged.
			System.exit( 0 );
		}
	}


	
	
	/**
	 * 	Create the tables of the databases with the requested connection IDs
	 */
	public void createDatabaseTables () 
	{
		try
		{
			final CreateDbTablesRequest req = (CreateDbTablesRequest) getRequest();
			if ( req == null )
				throw new StatusException ("ReqCreateDatabaseTables object missing in request.");

			// A null or empty list is rejected before any database is touched.
			final String [] connectionIds = req.getTableNames();
			if (connectionIds == null || connectionIds.length < 1)
				throw new StatusException ("Database connection IDs missing in ReqCreateDatabaseTables.");

			for (final String connectionId: connectionIds)
			{
				Logger.logInfo("Will create data base tables for connection ID " + connectionId + ".");
				
				final ConnectionContext mysqlcontext = context.getConnectionContext( connectionId );
				// Each database must be empty; the first one with tables aborts the loop, while
				// tables created for earlier IDs stay committed.
				if ( !mysqlcontext.hasNoTables())
					throw new StatusException ("The database with connection ID '" + connectionId + "' contains tables already.");
				
				// The table-creation flag is cleared only after createTables, the commit and the
				// recycle all succeeded.
				mysqlcontext.setTableCreation(true);
				
				final TrackedConnection connection = mysqlcontext.acquireConnection();
				mysqlcontext.createTables(connection);
				
				connection.commit();
				connection.recycle();
				
				mysqlcontext.setTableCreation(false);
			}

			final CreateDbTablesResponse errorResponse = new CreateDbTablesResponse();
			errorResponse.setStatusMsg( "OK");
			errorResponse.setStatusCode( 0 );

			Logger.logVerbose( "Create data base tables status: " + errorResponse.getStatusCode() + " " + errorResponse.getStatusMsg() );
			sendResponse( errorResponse, null );
		}
		catch(Exception e)
		{
            Logger.logException(e);
            sendError( "reqCreateDatabaseTables failed: " + e.getMessage() );
        }
		finally
		{
		    // release runs on success and failure alike; createDatabaseUser has no such call and
		    // closes its connections itself.
		    release();
		}
	}
	
	
}
