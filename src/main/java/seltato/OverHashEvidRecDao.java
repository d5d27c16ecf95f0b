package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.secpki.bo.EvidRecCache;
import welroren.secpki.bo.OverHashEvidRec;

/**
 * DAO for links from over hash ids to cached evidence record ids.
 */
public class OverHashEvidRecDao extends BusinessLogic<OverHashEvidRec> {
    public OverHashEvidRecDao(AppContext context, SecAppServerThread session) {
        super(context, session);

    }

    @Override
    protected OverHashEvidRec newBo() {
        return new OverHashEvidRec();
    }

    /**
     * @param _dateCreated Date of creation of over hash, used as its key
     * @param con Database connection
     * @return Returns the list of cached evidence records for the given datecreated
     * @throws SQLException Error when accessing database
     */
    public byte[][] getCachedRecords(Long _dateCreated, final Connection con) throws SQLException, StatusException {
        // The argument is matched as the over hash id. With no links the result is null, not an
        // empty array.
        final OverHashEvidRec instance = new OverHashEvidRec();
        instance.setOverHashId(_dateCreated);
        final List<OverHashEvidRec> references = findByAttributes(instance, instance.defAttributes(), con);
        if (references.isEmpty())
            return null;
        final int size = references.size();
        final EvidRecCacheDao cacheDao = new EvidRecCacheDao(context, session);
        final byte[][] result = new byte[size][];
        for (int i = 0; i < size; ++i) {
            final OverHashEvidRec ref = references.get(i);
            // A single null row aborts the whole call; no partial result is returned.
            if (null == ref)
                throw new SQLException("List of cached evidence records contained empty record.");
            // The parameter is reused to hold the evidence record id, which is the cache key
            // (dateCreated).
            _dateCreated = ref.getEvidRecId();
            result[i] = cacheDao.getCachedData(_dateCreated, con);
        }
        return result;
    }

    /**
     * Deletes cached evidence records and their references that this method is going to overwrite.
     * This method does not commit (or rollback) database transactions.
     * @param newErs New evidence records. Must not contain null values.
     * @param references References to the new evidence records. newErs and references must have the same length.
     * @param con Database connection.
     * @throws BoException Error when accessing database.
     * @throws SQLException Error when accessing database.
     * @throws StatusException Given references contain null elements or length of references array does not match the length of newErs array.
     */
    public void addReferences(final byte[][] newErs, final Long[] references, final Connection con) throws BoException,
            StatusException, SQLException {
        // A null or empty newErs does nothing, and references are then not checked.
        final int length = (null == newErs) ? 0 : newErs.length;
        if (length > 0) {
            // The length check runs before any deletion. A null reference, however, is found only
            // after earlier indexes were written, so the caller's rollback must undo those writes.
            if (null == references || references.length != length) {
                throw new StatusException(length + " evidence records but " + ((null == references) ? 0 : references.length)
                        + " over hash references given");
            }
            final EvidRecCacheDao cacheDao = new EvidRecCacheDao(context, session);
            /**
             * Notes over hash references that were processed in case more than one new evidence record refers to the same
             * old hash reference.
             */
            final Map<Long, Byte> notes = new HashMap<>();
            for (int i = 0; i < length; ++i) {
                final Long hashValue = references[i];
                if (null == hashValue)
                    throw new StatusException("Over hash reference " + i + " is null.");
                // Old records for a hash id are deleted only the first time that id appears. With
                // references {5, 5}, both new records stay linked to 5.
                if (!notes.containsKey(hashValue)) {
                    OverHashEvidRec instance = new OverHashEvidRec();
                    instance.setOverHashId(hashValue);

                    for (final OverHashEvidRec record : findByAttributes(instance, instance.defAttributes(), con)) {
                        Long oldErsId = (null == record) ? null : record.getEvidRecId();
                        if (null != oldErsId && null != record) {
                            // The link row is deleted before the cached record it points to.
                            deleteBoCount(record, con);
                            EvidRecCache cache = new EvidRecCache();
                            cache.setDateCreated(oldErsId);
                            cacheDao.deleteBo(cache, con);
                            Logger.logFine("Erased evidence record " + oldErsId);
                        }
                    }
                }
                // At this point we deleted all references to evidence records that refer to the given hash value.
                // And their evidence records as well of course.

                notes.put(hashValue, (byte)0);

                // Add new evidence record.
                final EvidRecCache newErs2 = new EvidRecCache();
                newErs2.setEvidenceRecord(newErs[i]);
                // The link below uses the dateCreated of the new cache entry, so this upsert must
                // run first.
                cacheDao.upsertBo(newErs2, con);

                // Add reference to new evidence record.
                OverHashEvidRec instance = new OverHashEvidRec();
                instance.setOverHashId(hashValue);
                instance.setEvidRecId(newErs2.getDateCreated());
                upsertBo(instance, con, false);
                Logger.logFine("Added reference to table: Over hash " + hashValue + " -> ERS " + newErs2.getDateCreated());
            }
        }
    }

}
