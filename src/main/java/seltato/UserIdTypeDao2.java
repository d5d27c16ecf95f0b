package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.UserIdType;

/**
 * DAO for UserIdType rows. It adds only a pass-through lookup by ID.
 */
public class UserIdTypeDao2 extends BusinessLogic<UserIdType>{

    public UserIdTypeDao2(AppContext appContext, SecAppServerThread secSession)
    {
        super(appContext, secSession);
    }

    @Override
    protected UserIdType newBo() {
        return new UserIdType();
    }

    /**
     * Gets the user ID type with the given id.
     * @param userIdTypeIdId  id of the user ID type.
     * @param connection  SQL connection
     * @return  the user ID type with the given id.
     * @throws StatusException if any error occurred
     * @throws SQLException if any SQL error occurred
     */
    public UserIdType findById8(Long userIdTypeIdId, Connection connection)
            throws SQLException, StatusException
    {
        // Delegates unchanged to the inherited findById.
        return findById(userIdTypeIdId, connection);
    }

}
