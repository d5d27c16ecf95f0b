package seltato;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import welroren.bo.AlertAdmin;
import welroren.bo.Schedule;
import welroren.bo.ScheduleLock;
import welroren.bo.ScheduleLog;

/**
 * Runs a particular Schedule, either directly or through a worker thread.
 */
public class ScheduleThread {

	/** The app context, to get application specific items, like the error log, and so on. */
	private AppContext server;
	
	/** The Schedule object representing the scheduled task. */
	private Schedule schedule;

	/** Set of time ranges for interval runs. */
	private SchedulePeriodSet intervalProvider;
	
	/** The process class of the scheduled process. */
	private Class<?> processClass;

	/** The process method of the scheduled process. */
	private Method processMethod;

	/** Flag whether the schedule was stopped from outside. */
	private boolean stopped;
	
	/** The worker thread that starts the scheduled runs. */
	private ScheduleWorker thread;
	
	/** Does this application own a scheduleLock? */
	private boolean lockAcquired;

	/**
	 * Instantiates a new server schedule thread.
	 *
	 * @param server The application context, from which to get application specific items, like the error log, and so on.
	 * @param schedule The Schedule object representing a scheduled task.
	 * @param intervalProvider Set of time ranges for interval runs
	 * @param nameSuffix Suffix for the thread name
	 * @param first {@code true} if the schedule should be executed immediately instead of starting the worker thread
	 * @throws StatusException exception on failure
	 */
	public ScheduleThread(final AppContext server, final Schedule schedule,
			final SchedulePeriodSet intervalProvider, final String nameSuffix,
			final boolean first) throws StatusException {
		super();
		this.server = server;
		this.schedule = schedule;
		this.intervalProvider = intervalProvider;
		String method = this.schedule.getProcessMethod();
		// The process method has the form "Class.method". A value without a dot gives -1 here, and
		// the substring call throws.
		int dot = method.lastIndexOf('.');
		String className = method.substring(0, dot);
		String methodName = method.substring(dot + 1);
		
		Logger.logTrace("Start schedule thread '" + this.schedule.getName()
				+ "' for org " + this.schedule.getOrgId() + ".");
		String licencedClassName = method;

		// Check that the schedule is licenced

		AppContext.ensureStarted();
		// The licence is checked against the full "Class.method" string before any reflection. A
		// missing licence fails with status 15.
		if (!this.server.getLicenceChecker().isLicensed(licencedClassName, false, true)) {

			throw new StatusException(15, "Licence missing for schedule thread '"
					+ this.schedule.getName() + "'.");

		}

		try {
			this.processClass = Class.forName(className);
			if (null != this.processClass) {

				// The target method must take exactly the schedule's runtime class and a
				// Connection. A missing class or method throws, and that ends in the
				// StatusException below.
				Class<?>[] arrClass = {this.schedule.getClass(), Connection.class};
				this.processMethod = this.processClass.getMethod(methodName, arrClass);
				if (null == this.processMethod) {

					Logger.logError("Cannot find method: " + className + "."
							+ methodName + " for schedule id "
							+ this.schedule.getId());
				}
			} else {

				Logger.logError("Cannot find process class '"
						+ this.schedule.getProcessMethod() + "' for schedule id "
						+ this.schedule.getId());
			}

		} catch (Exception e) {

			String message = "Cannot initialize process class '"
					+ this.schedule.getProcessMethod() + "' method '" + methodName
					+ "' for schedule with ID " + this.schedule.getId()
					+ ": " + e.getMessage();
			Logger.logError(message);
			throw new StatusException(message, e);
		}

		// Call of the enabled method
		String enabledName = "is" + methodName.substring(0, 1).toUpperCase() + methodName.substring(1) + "Enabled";
		boolean enabled = true;
		try {
			
			Method ena = this.processClass.getMethod(enabledName);
			if(null != ena) {
				
				// A separate process instance is created only for this check.
				Object proc = this.createProcessInstance();
				if(null != proc) {
				
					enabled = (Boolean) ena.invoke(proc);

				}
			}
		} catch(Exception e) {
			
			Logger.logWarning("Could not call " + className + "." + enabledName + " in order to check whether schedule '"
					+ method + "' for schedule with ID " + this.schedule.getId() + " is enabled:" + e.getMessage());
			

		}
		
		if(enabled) {
		
			// Creating the worker thread is only needed if the schedule is enabled
		
			this.thread = new ScheduleWorker(this.schedule.getName(), this);
			if(first) {
				
				// With first set, the run happens synchronously inside the constructor and the
				// worker is never started.
				this.runSchedule(false);
				
			} else {
				
				long sp = this.server.getConfig().getSchedulePeriod();

				this.thread.setName(this.thread.getName() + ">" + nameSuffix);

				this.thread.setPeriods(intervalProvider, sp);
				
				// If we get stopped we don't start
				if(this.stopped) {
					
					Logger.logTrace("schedule thread '"
							+ this.schedule.getName() + "' not started, because it was stopped already");
					return;
				}
				
				this.thread.start();
				
			}

		} else {
			
			Logger.logInfo("Schedule '" + method + "' for schedule with ID " + this.schedule.getId() + " is not enabled.");
			
		}
	}

	/**
	 * Returns the (db mapped Schedule) object of this run.
	 *
	 * @return a Schedule object that belongs to this schedule
	 */
	public Schedule getSchedule() {
		return this.schedule;
	}

	/**
	 * This methods runs the schedule.
	 *
	 * @param manual If true, a schedule lock of this server may be removed
	 * @return {@code true} if the schedule ran or was stopped, {@code false} otherwise
	 */
	public boolean runSchedule(final boolean manual) {

		// if we were stopped,
		// we won't run any further schedules
		if (this.stopped) {

			return true;

		}

		Connection connection = null;
		try {

			Logger.logTrace("Start schedule thread '" + this.schedule.getProcessMethod() + "'");

			AppContext.ensureStarted();
			connection = this.server.getConnectionPool().getConnection();
			// Without a connection no lock was touched; only the alert is sent.
			if (null == connection) {
				
				String message = "Scheduler '" + this.schedule.getProcessMethod() + "' cannot run, because no data base connection is available.";
				Logger.logError(message);
				this.sendErrorAlert(this.schedule, message);

				return false;	// schedule doesn't run

			}
			
			SecPkiSessionRegistry.getInstance().ensureRequestScope();
			// The connection is registered as the request-scoped Connection before the process
			// method runs.
			SecPkiSessionRegistry.getInstance().registerRequestScoped(Connection.class, connection);
			
			// With auto-commit off, the process's changes are committed by the commit in the
			// closing log write, or rolled back in handleFailure.
			connection.setAutoCommit(false);
			if (this.shouldRun(connection, manual)) {
				ScheduleLog scheduleLog = null;

				// only the server that has got the lock is allowed to insert
				scheduleLog = this.writeScheduleLog(scheduleLog, true, connection);

				Object proc = this.createProcessInstance();
				// The lock taken in shouldRun is still released by the finally block.
				if (null == proc) {

					return false;
				}

				// The start date comes from the worker's last run, not from the current time.
				this.schedule.setStartDate(new Date(this.thread.getLastRun()));	// new start date
				this.schedule.setResult((String)null); // no result now
				Object[] args2 = { this.schedule, connection };
				this.processMethod.invoke(proc, args2);
				scheduleLog = this.writeScheduleLog(scheduleLog, false, connection);
				
				String result = this.schedule.getResult();	
				// A result set by the process is mailed in place of the success mail.
				if(null != result) {
					
					// This has priority over successful message
					this.sendStatusMail(scheduleLog, result);
					
				} else { 
					
					Boolean sendSuccess = this.schedule.getSendSuccessMail();
					if(Boolean.TRUE.equals(sendSuccess)) {
						
						this.sendStatusMail(scheduleLog, "Der Schedule '" + this.schedule.getName() + "' wurde erfolgreich ausgeführt");							
						
					}
				}

			} else {
				
				// When shouldRun refuses, the result is set to this message and the method still
				// returns true.
				String message = "Failed to run the schedule '" + this.schedule.getName() + "'.";
				this.schedule.setResult(message);

			}
			Logger.logTrace("Finish schedule thread '" + this.schedule.getProcessMethod() + "'");
		} catch (InvocationTargetException e3) {

			// If the exception is created by Java reflection, we are interested
			// in the cause
			Throwable cause = e3.getCause();

			this.handleFailure(e3, cause, connection);
			return false;	// schedule doesn't run
			
		} catch (Exception e) {    

			this.handleFailure(e, null, connection);
			return false;	// schedule doesn't run

		} finally {

			// The lock is released before the connection goes back to the pool, and only when this
			// object holds it.
			if (null != connection && this.lockAcquired) {
				// Unlock the schedule
				this.releaseLock(connection);
			}
			try {

				this.server.getConnectionPool().releaseConnection(connection);
			} catch (Exception e3) {

				Logger.logException(e3);
			}
		}
		
		// schedule runs
		return true;
	}

	
	/**
	 * Creates and returns an instance of the process class
 	 * @return the object
	 * @throws NoSuchMethodException if the constructor is missing
	 * @throws InstantiationException if the instance cannot be created
	 * @throws IllegalAccessException if the constructor is not accessible
	 * @throws InvocationTargetException if the constructor fails
	 */
	private final Object createProcessInstance() throws NoSuchMethodException,
	InstantiationException, IllegalAccessException, InvocationTargetException {
		
		// The process class needs a public constructor taking (AppContext, SecAppServerThread).
		// Each call builds a new instance.
		Class<?>[] clArgs = {AppContext.class, SecAppServerThread.class };
		Constructor<?> cst = this.processClass.getConstructor(clArgs);
		Object arg = this.server;
		Object arg2 = SecAppServerThread.create();
		Object proc = cst.newInstance(arg, arg2);

		if(null == proc) {
			
			Logger.logError("Cannot create an instance of process class '" + this.schedule.getProcessMethod() 
			+ "' for schedule id " + this.schedule.getId());
			
		}

		return proc;
		
	}

	/**
	 * Handles the failure.
	 *
	 * @param e exception
	 * @param cause cause
	 * @param connection data base connection
	 */
	private final void handleFailure(final Exception e, final Throwable cause, final Connection connection) {

		String causeMessage = null;
		// Message preference: cause.toString(), then e.getMessage(), then e.toString().
		if(null != cause) {

			causeMessage = cause.toString();
		
		}
		
		if(null == causeMessage) {

			causeMessage = e.getMessage();
			if(null == causeMessage) {
				
				causeMessage = e.toString();
			}
		}
		
		
		Logger.logException(e, "Error executing process: " + causeMessage);
		this.sendErrorAlert(this.schedule, "Scheduler, error executing process: " + causeMessage);
		try {
			Logger.logError("Rollback scheduled process due to: " + causeMessage);
			// A rollback failure is only logged, so handleFailure never throws.
			this.server.getConnectionPool().rollback(connection, e);
		} catch (SQLException e1) {

			Logger.logException(e1, "Rollback of scheduled process failed");
		}
	}
	
	
	
	/**
	 * If insert is {@code true}, insert a database entry into the
	 * schedule log table. Otherwise update the given entry, if any.
	 *
	 * @param scheduleLog the schedule log entry to be updated (maybe null) 
	 * @param insert if {@code true} the database entry is inserted, otherwise the existing entry is updated
	 * @param connection the database connection for scheduleLogDao
	 * @return created or updated schedule log entry
	 */
	private final ScheduleLog writeScheduleLog(final ScheduleLog scheduleLog, final boolean insert, final Connection connection) {
		
		ScheduleLog result = scheduleLog;
		try {
			ScheduleLogDao scheduleLogDao = new ScheduleLogDao(this.server, null);
			connection.setAutoCommit(false);
			if (insert) {
				
				Timestamp now = new Timestamp(System.currentTimeMillis());
				
				result = new ScheduleLog();
				result.setScheduleId(this.schedule.getId());
				Calendar c = Calendar.getInstance();
				c.setTime(new Date());
				// The planned time is the current minute with seconds zeroed but milliseconds
				// kept, e.g. 10:15:42.123 becomes 10:15:00.123.
				c.set(Calendar.SECOND, 0);
				result.setPlannedTime(new Timestamp(c.getTimeInMillis()));
				
				long serverId = this.server.getServerId();
				result.setServerId(serverId);
				
				result.setStartTime(now);
				scheduleLogDao.insert(result, connection, false);
				
				if (this.intervalProvider != null && !this.intervalProvider.isEmpty()) {
					
					// Auto deletion
					
					// Time frame is 7 days (24 * 60 * 60 * 1000 * 7 = 604800000 ms)
					// Cleanup data older than 30x week/interval intervals (about 30 weeks)
					now = new Timestamp(System.currentTimeMillis());
					// A schedule without periods has no interval and is skipped above. Periods with a
					// totalDuration of zero throw ArithmeticException here. The rollback in the
					// catch then also discards the entry just inserted, because the commit comes
					// later.
					long weekdivinterval = 604800000L / this.intervalProvider.totalDuration();
					now.setTime(now.getTime() - (30L * weekdivinterval * this.intervalProvider.totalDuration()));
					// Delete everything older than
					scheduleLogDao.deleteByTimestamp(connection, this.schedule.getId(), serverId, now);
				}
			} else {
				// With no entry to update, only the commit runs.
				if (null != result) {
					
					Timestamp now = new Timestamp(System.currentTimeMillis());
					result.setEndTime(now);
					scheduleLogDao.update(result, connection);
				}
			}
			// One commit covers this write and everything pending on the connection, including the
			// process's own changes.
			connection.commit();
		} catch (Exception e) {

			// Failures of the closing update are thrown to the caller. Other failures are
			// reported and rolled back but not thrown, and the caller still gets the entry.
			if (!insert) {

				throw new IllegalStateException("Scheduler insertScheduleLog: " + e, e);
			}
			this.sendErrorAlert(this.schedule, "Scheduler insertScheduleLog: " + e);  	
			try {

				Logger.logException(e, "Rollback");
				this.server.getConnectionPool().rollback(connection, e);
			} catch (SQLException e1) {
				
				Logger.logException(e1, "Rollback failed");
			}
		}
		return result;
	}

	/**
	 * Check, if a schedule lock can be aquired, and logs the error/reason to the app-server log.
	 *
	 * @param connection the datbase connection/session
	 * @param manual If {@code true}, a lock of this server is removed
	 * @return An integer reason code, with 0 = acquired, 1 = not aquired (another instance has the lock already), 2 = lock force deleted.
	 */
	private final int acquireLock(final Connection connection, final boolean manual) {

		ScheduleLockDao scheduleLockDao = new ScheduleLockDao(this.server, null);
		ScheduleLock sl = new ScheduleLock();
		sl.setScheduleId(this.schedule.getId());
		sl.setServerId(Long.valueOf(this.server.getServerId()));
		
		try {

			Logger.logVerbose("Aquiring lock for schedule " + this.schedule.getId());
			// Inserting the lock row is the claim. Any SQL error on insert is taken as the lock
			// being held elsewhere.
			scheduleLockDao.insert(sl, connection);
			connection.commit();
			return 0;
		} catch (Exception e) {
			
			if(this.server.getConnectionPool().isSqlError(e)) {	// detects a sql error


				Logger.logInfo("Could not aquire lock for schedule " + this.schedule.getId() + " (" + this.schedule.getName() 
				+ ") . Another SecPKI seems to be have started this task already: " + e);
				
				sl = new ScheduleLock();
				sl.setScheduleId(this.schedule.getId());
				try {
					// See if there is a Remote lock. May have been deleted now.
					List<?> l = scheduleLockDao.find(sl, connection);
					// The lock vanished in between; this still counts as not acquired, and
					// shouldRun does not retry.
					if(l.isEmpty()) {
						
						// May well have just been removed
						return 1;
					}
					ScheduleLock remoteLock = (ScheduleLock)l.get(0);
					Date startDate = remoteLock.getCreated();
					// Age is measured in whole seconds and compared in whole minutes. With the
					// 360-minute default, a lock of 21659 s (360 min) stays, while 21660 s (361
					// min) is removed.
					long duration = (System.currentTimeMillis() - startDate.getTime()) / 1000;

					Logger.logVerbose("Remote schedule lock is from " + startDate + " and " + duration + " seconds old. ServerID " + remoteLock.getServerId());

					// By default the lock is removed after 360 minutes.
					long maxLockageTime = 360L;
					if(null != this.schedule.getMaxLockMinutes()) {
						
						maxLockageTime = this.schedule.getMaxLockMinutes();
					}
					if (duration / 60 > maxLockageTime) { 
						
						Logger.logWarning("Remote schedule lock for '" + this.schedule.getName() + "' is too old (" + duration 
								+ " seconds) and will be removed. Perhaps the owner does not work any more. "
								+ "ServerID of the owner is " + remoteLock.getServerId());
						// The lookup key has only the schedule ID, so the lock is deleted
						// whichever server owns it.
						scheduleLockDao.delete(sl, connection);
						connection.commit();
						
						return 2;
						
					}
					
					// Because the age check comes first, an expired lock of this server is removed
					// even on non-manual runs. A younger one is removed only when manual is set.
					if(remoteLock.getServerId().intValue() == this.server.getServerId()) {
						
						if(!manual) {

							Logger.logWarning("Schedule lock for '" + this.schedule.getName() + "' is from my own server ID. But this run is not allowed to remove such locks.");
							
							return 1;
							
						} else {

							// The lock is from an earlier run of this server
							Logger.logWarning("Schedule lock for '" + this.schedule.getName() + "' is from my own server ID and will be removed. "
									+ "Probably the lock originates from an interrupted run of the scheduler.");
							scheduleLockDao.delete(sl, connection);
							connection.commit();
							
							return 2;
							
						}
					}
						
				} catch (Exception e1) {
					
					// Errors during the check fall through to "not acquired".
					Logger.logException(e1, "Could not check how old the remote schedule lock is");
					
				}
				// If its not too old, the remote lock remains.
				
				// The lock is not ours
				return 1;
				
			}

			// Non-SQL errors also count as not acquired.
			Logger.logInfo("Could not aquire lock for schedule " + this.schedule.getId() + " (" + this.schedule.getName() + ": " + e);
			Logger.logException(e);
			return 1;
		} 
	}

	/**
	 * Releases a schedule lock and logs the consequence (success or error) to the app-server log.
	 *
	 * @param connection database connection
	 */
	private final void releaseLock(final Connection connection) {

		ScheduleLockDao scheduleLockDao = new ScheduleLockDao(
				this.server, null);
		ScheduleLock sl = new ScheduleLock();
		sl.setScheduleId(
				this.schedule.getId());
		sl.setServerId(Long.valueOf(this.server.getServerId()));
		try {
			
			// Only this server's lock is looked up. Anything but exactly one match leaves the lock
			// in place and logs a warning; no exception leaves this method.
			List<?> l = scheduleLockDao.find(sl, connection);
			if(l.isEmpty()) {

				throw new StatusException("Schedule lock disappeared.");
			}
			if(l.size() != 1) {
				
				throw new StatusException("Schedule lock size " + l.size());
			}
			scheduleLockDao.delete(sl, connection);
			connection.commit();
		} catch (Exception e) {
			
			Logger.logWarning("Could not release lock after schedule-run. Another "
					+ "SecPKI seems to have done it already. The scheduled task may have run twice.");
			Logger.logException(e);
		} 
		
		
	}

	/**
	 * Sends an e-mail to the configured admin, informing about the error.
	 *
	 * @param schedule2 schedule bo
	 * @param s error message
	 */
	private final void sendErrorAlert(final Schedule schedule2, final String s) {
		try {
			// Nothing is sent unless alerts are enabled. A missing alert admin or admin address
			// falls back to the general settings.
			if (null != schedule2.getAlertEnabled() && schedule2.getAlertEnabled()) {

				GeneralSettings settings = this.server.getSettings().getGeneralSettings();
				AlertAdmin alertAdmin = schedule2.getAlertAdmin();
				String adminEmail = null == alertAdmin ? null : alertAdmin.getEmail();
				if (null == adminEmail) {
					
					// Configure email address in "General Settings"!
					adminEmail = settings.getAdminEmail();
				}
				String ccAdminEmail = null == alertAdmin ? null : alertAdmin.getCcEmail();
				String senderEmail = settings.getSenderEmail();
				String crlUrlId = CrlUrl.getIdentifier();
				String subject = "ERROR: " + (alertAdmin != null ? alertAdmin.getSubject() : this.schedule.getName()) + " (" + crlUrlId + ")";

				StringBuilder sb = new StringBuilder();
				if(null != alertAdmin && alertAdmin.getText() != null) {
					sb.append(alertAdmin.getText());
					sb.append("\n");
				}
				sb.append("SecPKI-ID: " + server.getServerId() + "\n");
				sb.append(s);
				this.server.getMailer().sendMail(sb.toString(),
						subject, adminEmail, ccAdminEmail, senderEmail, null, null, 
						settings.getMailServer(), this.server.getTlsSessionCache(), this.server.getTimeoutSeconds(), this.server.getRetryCount(), false);
			}
		} catch (Exception e) {

			// Do never let the e-mail failure stop the show!
			Logger.logException(e, "Exception send email in ServerScheduleThread");
		}
	}

	/**
	 * Test if this schedule should run or not.
	 *
	 * @param connection database connection
	 * @param manual if {@code true}, a lock of this server may be removed
	 * @return true, if successful
	 */
	private final boolean shouldRun(final Connection connection, final boolean manual) {

		boolean shouldRun = false;

		// The licence is checked again on every run, not only at construction.
		if (!this.server.getLicenceChecker().isLicensed(this.schedule.getProcessMethod(), false, true)) {

			return false;
		}
		try {

			long serverId = this.server.getServerId();
			boolean checkBefore = true;
			// A null flag means the concurrency check and locking are done.
			if (this.schedule.getCheckConcurrentRuns() != null) {

				checkBefore = this.schedule.getCheckConcurrentRuns().booleanValue();
			}

			long lastRun = this.thread.getLastRun();

			// If the schedule run at least once, it doesn't matter, when it run.
			// Only the thread that hasn't run yet must check the table for double runs
			Date start = null;
			// Only log entries from one second after this worker's last run are considered.
			if (0 < lastRun) {

				// one second after the last run
				start = new Date(lastRun + 1000L);
			}

			if (!checkBefore) {

				// Without the check, no lock is taken and true is returned at once.
				return true;
			}
			// Try to acquire the lock.
			int reason = this.acquireLock(connection, manual);

			// A force-removed lock gets exactly one more attempt; a second removal counts as
			// failure.
			if(reason == 2) {	// lock was removed force-fully
				
				Logger.logVerbose("Remote schedule lock was removed. Try again to set a lock.");
				reason = this.acquireLock(connection, manual);
			}
			this.lockAcquired = reason == 0;
			if(!this.lockAcquired) {
				
				return false;
				
			}
			// The first run after start skips the log lookup and relies on the lock alone.
			if (start == null) {

				shouldRun = true;

				Logger.logVerbose("First run of this schedule since this server was started.");
				return shouldRun;
			}

			ScheduleLogDao scheduleLogDao = new ScheduleLogDao(this.server, null);
			List<?> iterator = scheduleLogDao.findByScheduleAndDate(connection,
					this.schedule.getId(), start, Long.valueOf(serverId));

			// only run if no other server has run or is running the scheduled task

			boolean completed = false;
			boolean running = false;
			boolean others = false;

			Logger.logVerbose("Looking for concurrent scheduled threads from " + start);
			// Any returned entry with a start time blocks this run, whether it has finished or
			// not.
			for (Object object : iterator) {

				ScheduleLog scheduleLog = (ScheduleLog) object;

				completed = completed
						|| (null == scheduleLog.getEnd() ? false : true);
				running = running
						|| (null == scheduleLog.getStart() ? false : true);
				others = others
						|| (null == scheduleLog.getDetails() ? false : true);

				Logger.logVerbose("Found concurrent scheduled thread: " + scheduleLog.getDescription());
			}
			if (running) {
				if (!completed) {

					Logger.logTrace("Schedule: '" + this.schedule.getName()
					+ "' is being done by another SecPKI -> do nothing.");
					return shouldRun;

				} else {

					Logger.logTrace("Schedule: '" + this.schedule.getName()
							+ "' was done by another SecPKI -> do nothing.");
					return shouldRun;

				}
			} else {
				// shouldRun is true

				shouldRun = true;
			}
		} catch (Exception e) {
			// Errors give false. A lock acquired above is still released in runSchedule's finally
			// block.
			Logger.logError("Read schedulelog: " + e);
		}
		return shouldRun;
	}

	/**
	 * Sends an e-mail to the configured admin, informing about the status.
	 *
	 * @param scheduleLog the schedule log entry of this run
	 * @param s the status string (null, if nothing is to be shown).
	 */
	private final void sendStatusMail(final ScheduleLog scheduleLog, final String s) {
		
		try {
			// Same recipient rules as the error alert. The subject has no "ERROR:" prefix.
			if (null != this.schedule.getAlertEnabled() && this.schedule.getAlertEnabled()) {

				GeneralSettings settings = this.server.getSettings().getGeneralSettings();
				AlertAdmin alertAdmin = this.schedule.getAlertAdmin();
				String adminEmail = null == alertAdmin ? null : alertAdmin.getEmail();
				if (null == adminEmail) {
					
					// Configure email address in "General Settings"!
					adminEmail = settings.getAdminEmail();
				}
				String ccAdminEmail = null == alertAdmin ? null : alertAdmin.getCcEmail();
				String senderEmail = settings.getSenderEmail();
				String crlUrlId = CrlUrl.getIdentifier();
				String subject = (alertAdmin != null ? alertAdmin.getSubject() : this.schedule.getName())
						+ " (" + crlUrlId + ")";
				StringBuilder sb = new StringBuilder();
				if(null != alertAdmin && alertAdmin.getText() != null) {
					sb.append(alertAdmin.getText());
					sb.append("\n");
				}
				sb.append("SecPKI-ID: " + this.server.getServerId() + "\n");
				sb.append("Start:     " + scheduleLog.getStart() + "\n");
				sb.append("Ende:      " + scheduleLog.getEnd() + "\n");
				sb.append("Methode:   " + this.schedule.getProcessMethod() + "\n");
				sb.append("Hinweis:   " + this.schedule.getNote() + "\n");
				if (s != null) {
 
					sb.append("Status: " + s + "\n");
				}

				Logger.logVerbose("Sending schedule status e-mail to " + adminEmail + (ccAdminEmail == null ? "" : ", CC " + ccAdminEmail) + ". Status: " + s);
				this.server.getMailer()
						.sendMail(sb.toString(),
								subject, adminEmail, ccAdminEmail, senderEmail, null, null, 
								settings.getMailServer(), this.server.getTlsSessionCache(), this.server.getTimeoutSeconds(), this.server.getRetryCount(), true);
			}
		} catch (Exception e) {

			// Do never let the e-mail failure stop the show!
			Logger.logException(e, "Exception send email in ServerScheduleThread");
		}

	}

	/**
	 * Stop the Thread from executing whatever it has to do.
	 */
	public void stop() {

		// The flag is set first, so the constructor and runSchedule stop starting new work.
		this.stopped = true;

		// Waiting for thread to die before continuing
		if(null != this.thread) {

			Logger.logVerbose("Waiting for schedule thread " + this.thread + " to die.");
			this.thread.shutdown();
			
		}
		int cnt = 0;
		// The field is cleared as soon as one join returns, even after a timeout. The wait is
		// therefore about 10 s, and up to three joins happen only when interrupted.
		while(null != this.thread && cnt < 3) {
			
			cnt++;
		
			try {
				this.thread.join(10 * 1000);	// This method may throw interrupted
				this.thread = null;
			} catch(InterruptedException e) {
				
				Logger.logException(e);
				Logger.logInfo("Interrupted while waiting for " + this.thread + " to die.");

			}
		}
		
		// After that we can forget it
		this.thread = null;
	}
}
