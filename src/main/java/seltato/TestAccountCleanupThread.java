package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.mobile.bo.SecSignID;

/**
 * A thread that periodically removes all SecSign ID test accounts that were created more than 12 hours ago.
 *
 */
public class TestAccountCleanupThread extends Thread
{

   /**
    * Retention and interval are fixed in the constructor: 12 * 60 = 720 minutes and 30 * 60 * 1000
    * = 1,800,000 ms.
    */
   private int retentionMinutes;
   private long cleanupIntervalMillis;
   private AppContext serverContext;


   public TestAccountCleanupThread(AppContext serverContext)
   {
      setName("TestAccountCleanup-" + ObjectIds.idOf(this));
      this.serverContext = serverContext;

      // hardcoded for now:
      // check every 30 minutes
      retentionMinutes = 12 * 60;
      cleanupIntervalMillis = 30 * 60 * 1000;


      Logger.logInfo("SecSign ID test accounts will be removed after about " +
              retentionMinutes + " minutes.");
   }



   @Override
   public void run()
   {
      // The loop ends only when the thread is interrupted. removeExpiredTestAccounts catches its own exceptions, so one failed
      // pass does not stop later passes.
      while (true)
      {
         removeExpiredTestAccounts();

         // everything cleaned up: wait until we are called again
         try
         {
            sleep(cleanupIntervalMillis);
         }
         catch (InterruptedException ex)
         {
            // An interrupt ends the thread.
            Logger.logWarning("SecSign ID test account clean-up thread interrupted during its sleep: " +
                    ex.getMessage());
            return;
         }

      }
   }


   /**
    * Removes all expired SecSign ID test accounts from the database.
    */
   private final void removeExpiredTestAccounts()
   {
      Connection connection = null;
      try
      {
         connection = serverContext.getDatabase().getConnection();

         // test accounts created before this date are expired
         Date expireDate = DateUtils.minutesFromNow(-retentionMinutes);


         Logger.logVerbose("Removing all SecSign ID test accounts older than " +
                 expireDate + " from the database.");


         // build the criteria for the SELECT statement
         SecSignID requestData = new SecSignID();
         // read a SecSign ID test account
         requestData.setIsTestAccount(Boolean.TRUE);
         // that was created longer ago than expireDate
         requestData.addCondition("datecreated", 9, expireDate);

         SecSignIdBL bl = new SecSignIdBL(serverContext, null);
         List<SecSignID> testAccounts = bl.findMatching(requestData, connection);
         // An empty result skips the deletes, and the commit below then only ends the read.
         if (!testAccounts.isEmpty())
         {
            int count = 0;
            for (SecSignID testAccount : testAccounts)
            {
               Long secsignid = testAccount.getId();

               long deleted = bl.delete(testAccount, connection);
               Logger.logVerbose("Removed " + deleted +
                       " SecSign ID test accounts SecSignID " + secsignid +
                       " from the database.");
               // commit each removal separately
               connection.commit();
               count++;
            }

            Logger.logVerbose("Removed " + count + " SecSign ID test accounts older than " +
                    expireDate + " from the database.");
         }

         connection.commit();
      }
      catch (Exception e)
      {
         if (connection != null)
         {
            Logger.logError("Rollback the database in the SecSign ID test account clean-up thread due to: " +
                            e.getMessage());
            try
            {
               serverContext.getDatabase().rollback(connection, e);
               // don't close the connection here
            }
            catch (SQLException ex)
            {
               Logger.logException(ex, "Rollback the database in the SecSign ID test account clean-up thread failed");
            }
         }
      }
      finally
      {
         if (connection != null)
         {
            // The rollback path leaves the connection open, so it is released here on every path.
            serverContext.getDatabase().release(connection);
         }
      }
   }
}
