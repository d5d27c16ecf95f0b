package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.DataDeletionHist;

/**
 * Class for data deletion history.
 */
public class DataDeletionHistDao extends BusinessLogic<DataDeletionHist> {

    /**
     * Constructor.
     *
     * @param aContext Context.
     * @param aSession Session.
     */
    public DataDeletionHistDao(final AppContext aContext, final SecAppServerThread aSession) {
        super(aContext, aSession);
    }

    @Override
    protected DataDeletionHist newBo() {
        return new DataDeletionHist();
    }

    /**
     * Adds an entry to the deletion history table.
     *
     * @param typeId            Deletion type ID.
     * @param numberOfEntries   Number of deleted entries.
     * @param deletedBy         SecSign ID of the user who did the deletion.
     * @param orgId             Organization ID of the user who did the deletion.
     * @param connection        Database connection.
     *
     * @throws SQLException thrown when a SQL exception occurs.
     */
    public void addDeletionHistory(int typeId, long numberOfEntries, String deletedBy, Long orgId, Connection connection)
            throws LookupException, BoException, StatusException, SQLException {
        DataDeletionHist dataDeletionHist = new DataDeletionHist();
        dataDeletionHist.setDataDeletionTypeId(Long.valueOf(typeId));
        dataDeletionHist.setNumberOfDeletedEnt(numberOfEntries);
        dataDeletionHist.setDeletedBy(deletedBy);
        dataDeletionHist.setOrgId(orgId);
        dataDeletionHist.setDateCreated(new Date());

        upsertBo(dataDeletionHist, connection);
    }

    /**
     * Lists data deletion history.
     *
     * @param orgId Organization ID.
     * @param connection Database connection.
     *
     * @return Map of deletion entries keyed by their ID, newest first.
     * @throws SQLException thrown when a SQL exception occurs.
     */
    public Map<String, Object> listDeletionHistory(@NotNull Long orgId, Connection connection) throws SQLException {
        Objects.requireNonNull(orgId, "Can't get data deletion history because the org id is null");

        final DataDeletionHist dataDeletionHistTemplate = new DataDeletionHist();
        dataDeletionHistTemplate.setOrgId(orgId);
        // Newest first. The LinkedHashMap below keeps this order, which a HashMap would lose.
        dataDeletionHistTemplate.setOrderBy("dateCreated DESC");

        final List<DataDeletionHist> dataDeletionHist = findByExample(dataDeletionHistTemplate, connection);
        final Map<String, Object> deletionHistoryList = new LinkedHashMap<>();

        if (dataDeletionHist != null) {
            for (DataDeletionHist dataDeletion: dataDeletionHist) {
                Map<String, Object> deletionMap = new HashMap<>();
                deletionMap.put("dateCreated", dataDeletion.getDateCreated());
                // The stored type ID is turned into text here, so unknown IDs show as "Unknown
                // (n)".
                String deletionType = DataDeletionTypeDao.describeDeletionType(dataDeletion.getDataDeletionTypeId().intValue());
                deletionMap.put("dataDeletionType", deletionType);
                deletionMap.put("numberOfDeletedEnt", dataDeletion.getNumberOfDeletedEnt());
                deletionMap.put("deletedBy", dataDeletion.getDeletedBy());

                // The ID is dereferenced directly, so every listed row is expected to have one.
                deletionHistoryList.put(dataDeletion.getId().toString(), deletionMap);
            }
        }

        return deletionHistoryList;
    }

}
