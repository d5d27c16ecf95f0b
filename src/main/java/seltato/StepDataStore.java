/*
 * Declares storing a list of record maps under a step id and loading a map of values for a file
 * path. No behaviour is defined here.
 */
package seltato;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface StepDataStore {
    void storeRecords(final List<Map<String, Object>> docList, final Long stepId) throws SQLException, StatusException, ErrorCodeException;
    Map<String, Object> loadValues(String filePath) throws StatusException, SQLException;
}
