package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotType;

/**
 * A Data Access Object (DAO) for interacting with the database to manage
 * SigAnnotType entities.
 *
 * <p>This DAO provides operations to fetch annotation type
 * information from the data store. The class also includes static helper methods
 * to determine whether a type ID represents a specific supported annotation type.</p>
 */
public class SigAnnotTypeDao extends BusinessLogic<SigAnnotType> {

    /**
     * Determines whether the given type ID represents a signature annotation type.
     *
     * <p>There are both current and legacy versions of the type ID.</p>
     *
     * @param typeId the annotation type ID, may be {@code null}.
     * @return {@code true} if {@code typeId} is 6 or 1006; {@code false} otherwise.
     */
    public static boolean isSignatureAnnotation(Integer typeId) {
        if(typeId == null) {
            return false;
        }
        // Both the current value and the legacy value, which is the current one plus 1000, are
        // accepted: 6 or 1006.
        return typeId.intValue() == 6 || typeId.intValue() == 1006;
    }
    
    /**
     * Determines whether the given type ID represents a text annotation type.
     *
     * <p>There are both current and legacy versions of the type ID.</p>
     *
     * @param typeId the annotation type ID, may be {@code null}.
     * @return {@code true} if {@code typeId} is 8 or 1008; {@code false} otherwise.
     */
    public static boolean isTextAnnotation(Integer typeId) {
        if(typeId == null) {
            return false;
        }
        // Text annotation accepts 8 or 1008. No value satisfies both this check and
        // isSignatureAnnotation.
        return typeId.intValue() == 8 || typeId.intValue() == 1008;
    }

    /**
     * Constructs a new SigAnnotTypeDao.
     *
     * @param context the application context containing configuration and shared resources.
     * @param session the current application server session used for database access and authentication context.
     */
    public SigAnnotTypeDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected SigAnnotType newBo() {
        return new SigAnnotType();
    }

    /**
     * Retrieves all SigAnnotType records from the database.
     *
     * @param connection the JDBC connection used for database access.
     * @return a list of all SigAnnotType objects stored in the database.
     * @throws SQLException if a database access error occurs.
     */
    public @NotNull List<SigAnnotType> findAll(Connection connection) throws SQLException {
        return loadAll(connection);
    }
}
