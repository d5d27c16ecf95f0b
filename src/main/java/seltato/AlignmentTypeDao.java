package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.AlignmentType;

/**
 * A Data Access Object (DAO) for interacting with the database to manage
 * AlignmentType entities.
 * 
 * <p>This DAO provides operations to fetch and persist AlignmentType
 * information in the data store.</p>
 */
public class AlignmentTypeDao extends BusinessLogic<AlignmentType> {
    /**
     * Constructs a new AlignmentTypeDao.
     * 
     * @param context the application context containing configuration and
     *                shared resources.
     * @param session the current application server session used for database
     *                access and authentication context.
     */
    public AlignmentTypeDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected AlignmentType newBo() {
        return new AlignmentType();
    }

    /**
     * Creates a formatted position string from alignment type IDs.
     * 
     * <p>Format: "horizontal,vertical" (e.g. "left,top", "center,center",
     *       "right,bottom")</p>
     * 
     * @param horizontalID The horizontal alignment type ID (1=left, 2=right,
     *                     3=center, or null)
     * @param verticalID The vertical alignment type ID (4=top, 5=bottom, 6=center, 
     *                   or null)
     * @return Formatted position string like "left,top", "center,center", etc.
     */
    public static String formatPosition(Long horizontalID, Long verticalID) {
        // Each part falls back on its own, so the result always has both parts: (null, null) gives
        // "center,top" and (1, 5) gives "left,bottom".
        return horizontalName(horizontalID) + 
               "," +
               verticalName(verticalID);
    }

    /**
     * Converts vertical alignment type ID to string.
     * 
     * @param alignmentTypeID The alignment type ID: 4=top, 5=bottom, 6=center
     * @return String representation: "top", "bottom", or "center"
     */
    public static String verticalName(Long alignmentTypeID) {
        // Null and every ID other than 5 or 6 give "top". The result is never null, and vertical
        // defaults to top while horizontal defaults to center.
        if (alignmentTypeID == null) {
            return "top";
        }
        switch (alignmentTypeID.intValue()) {
        case 5: return "bottom";
        case 6: return "center";
        default: return "top";
        }
    }

    /**
     * Converts horizontal alignment type ID to string.
     * 
     * @param alignmentTypeID The alignment type ID: 1=left, 2=right, 3=center
     * @return String representation: "left", "right", or "center"
     */
    public static String horizontalName(Long alignmentTypeID) {
        // Null and every ID other than 1 or 2 give "center", so an unknown horizontal ID reads as
        // centered.
        if (alignmentTypeID == null) {
            return "center";
        }
        switch (alignmentTypeID.intValue()) {
        case 1: return "left";
        case 2: return "right";
        default: return "center";
        }
    }

    /**
     * Converts vertical position string to alignment type ID.
     * 
     * @param position String representation: "top", "bottom", or "center"
     * @return Alignment type ID: 4=top, 5=bottom, 6=center
     */
    public static Long verticalCode(String position) {
        // Matching is case-sensitive. Null, "Bottom" or any other unmatched string yields 4, the
        // same ID as "top".
        if (position == null) {
            return 4L;
        }
        switch (position) {
        case "bottom": 
            return 5L;
        case "center": 
            return 6L;
        default: 
            return 4L;
        }
    }

    /**
     * Converts horizontal position string to alignment type ID.
     * 
     * @param position String representation: "left", "right", or "center"
     * @return Alignment type ID: 1=left, 2=right, 3=center
     */
    public static Long horizontalCode(String position) {
        // Null or any unmatched string, including a differently cased "Left", yields 3, the
        // "center" ID.
        if (position == null) {
            return 3L;
        }
        switch (position) {
        case "left": 
            return 1L;
        case "right": 
            return 2L;
        default: 
            return 3L;
        }
    }

    /**
     * Retrieves all AlignmentType records from the database.
     * 
     * <p>Returns a list of all alignment type definitions</p>
     * 
     * @param connection the JDBC connection used for database access.
     * 
     * @return a list of all AlignmentType objects stored in the database.
     * 
     * @throws SQLException if a database access error occurs.
     */
    public List<AlignmentType> findAll(Connection connection) throws SQLException {
        return loadAll(connection);
    }
    
    /**
     * Saves an alignment type record to the database.
     * 
     * @param alignmentType the AlignmentType entity to save; must not be null.
     * @param connection    the JDBC connection used for database access.
     * 
     * @throws NullPointerException  if {@code alignmentType} is null.
     * @throws SQLException          if a database access error occurs.
     * @throws StatusException       if multiple records with the same ID exist.
     * @throws BoException           if an error occurs during the save operation.
     */
    public void save(@NotNull AlignmentType alignmentType, Connection connection)
            throws SQLException, StatusException, BoException {
        Objects.requireNonNull(alignmentType, 
                "Given AlignmentType must not be null.");

        // The probe carries only the ID. countRows therefore matches on the ID alone, and
        // replaceBo uses the same probe to locate the row.
        AlignmentType probe = newBo();
        probe.setId(alignmentType.getId());

        // A null ID skips the count and is treated as a new record.
        long count = probe.getId() == null ? 0L : countRows(probe, connection);

        if (count == 0L) {
            // A record without an ID goes through upsertBo. One whose ID matches no row goes
            // through insertNewBo.
            if (alignmentType.getId() == null) {
                upsertBo(alignmentType, connection);
            } 
            else {
                insertNewBo(alignmentType, connection);
            }
        }
        else if (count == 1L) {
            // Exactly one row has this ID, so that row is replaced.
            replaceBo(alignmentType, probe, connection);
        }
        else {
            throw new StatusException("More than one AlignmentType with "
                    + "the same ID found. Only one expected.");
        }
    }
    
    /**
     * Checks if the vertical alignment type is set to "bottom".
     * 
     * @param verticalTypeID The vertical alignment type ID to check
     * @return True if verticalTypeID is 5 (bottom), false otherwise
     */
    public static boolean isBottom(Long verticalTypeID) {
        // Only 5 counts as bottom. Null and 6 make both isBottom and isTop false, although
        // verticalName maps null to "top".
        return verticalTypeID != null && verticalTypeID.intValue() == 5;
    }
    
    /**
     * Checks if the vertical alignment type is set to "top".
     * 
     * @param verticalTypeID The vertical alignment type ID to check
     * @return True if verticalTypeID is 4 (top), false otherwise
     */
    public static boolean isTop(Long verticalTypeID) {
        return verticalTypeID != null && verticalTypeID.intValue() == 4;
    }
}
