package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import welroren.bo.ScheduleLog;

/**
 * Reads and deletes schedule log entries for one schedule and one SecPKIServer.
 */
public class ScheduleLogDao extends BusinessLogic<ScheduleLog> {
    public ScheduleLogDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }
    
    @Override
    protected ScheduleLog newBo() {
        return new ScheduleLog();
    }
    
    /**
     * Finds a list with all schedule log entries for a certain schedule and a 
     * certain SecPKIServer, restricted by the given time stamp. The entries
     * are sorted in ascending order by time stamp.
     * 
     * @param connection the database connection
     * @param scheduleId the ID of the relevant Schedule
     * @param upToTimeStamp time stamp that restricts the log entries
     * @param serverId ID of the relevant server
     * 
     * @return List with the matching schedule log entries, sorted in
     * ascending order by time stamp
     * 
     * @throws SQLException if an SQL error occurs
     */
    public List<ScheduleLog> findByScheduleAndDate(
            Connection connection, 
            Long scheduleId, 
            Date upToTimeStamp, 
            Long serverId) throws 
    SQLException, 
    AnnotationFieldException, 
    QbePatternConditionException, 
    BoException {
        // build the patterns
        ScheduleLog example = new ScheduleLog();
        // The schedule is restricted through the plain field, while the timestamp and server
        // restrictions go through QBE patterns.
        example.setScheduleId(scheduleId);
        // deleteByTimestamp uses pattern code 8 for the timestamp instead of 7, so changing one
        // method's timestamp condition does not change the other's.
        example.setQbePattern("timestamp", 7, upToTimeStamp);
        example.setQbePattern("SecPKIServerID", 11, serverId);
        // sort the results (oldest entry first)
        example.setOrderBy("timestamp asc");
        return findByExample(example, connection);
    }
    
    /**
     * Deletes the schedule log entries for a certain schedule and SecPKIServer 
     * that are matched by the given time stamp restriction.
     * 
     * @param connection the database connection
     * @param scheduleId ID of the relevant schedule
     * @param serverId ID of the relevant SecPKIServer
     * @param timeStamp time stamp
     * 
     * @throws SQLException if an SQL error occurs
     */
    public void deleteByTimestamp(
            Connection connection,
            long scheduleId,
            long serverId,
            Timestamp timeStamp) throws 
    SQLException, 
    AnnotationFieldException, 
    QbePatternConditionException, 
    BoException, 
    StatusException {
        ScheduleLog example = new ScheduleLog();
        // The parameters are primitive longs here, so both IDs are always set, unlike in
        // findByScheduleAndDate.
        example.setScheduleId(Long.valueOf(scheduleId));
        example.setSecPKIServerId(Long.valueOf(serverId));
        example.setQbePattern("timestamp", 8, timeStamp);
        // The number of deleted rows is discarded.
        deleteBoCount(example, connection);
    }

    /**
     * Stores a new log entry and sets its generated id on it, so that the entry can be updated
     * when the run ends.
     *
     * @param validate whether the entry is validated before it is stored
     */
    public void insert(ScheduleLog log, Connection connection, boolean validate)
            throws SQLException, StatusException, BoException {
        if (validate) {
            insert(log, connection);
        } else {
            log.setId(insertAndGetId(log, log.getIdColumnName(), connection));
        }
    }

    /**
     * Writes the values of the log entry into its row, found by its id.
     */
    public long update(ScheduleLog log, Connection connection) throws StatusException, SQLException, LookupException {
        return updateBo(log, connection);
    }
}
