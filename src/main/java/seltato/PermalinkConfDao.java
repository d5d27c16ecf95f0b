package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.PermalinkConf;

/**
 * Persistency for PermalinkConf business objects.
 */
public class PermalinkConfDao extends BusinessLogic<PermalinkConf>
{
  public PermalinkConfDao(AppContext context, SecAppServerThread thread) {
    super(context, thread);
  }

  @Override
  protected                                   PermalinkConf newBo()
  {
    return new PermalinkConf();
  }

  /**
   * Returns the permalink from the customisations.
   *
   * @param orgId Id or Null of the customisation for which the permalink should be searched
   * @param connection      database connection
   * @return                permalink from customisation in string format
   * @throws java.sql.SQLException If database query is invalid, or another error occurs.
   * @throws ErrorCodeException    In case where the customization ID is set, but no corresponding customization was found
   */
  public String getPermalink(@Nullable Long orgId, Connection connection) throws SQLException, ErrorCodeException, StatusException
  {
    // A null orgId is not an error. The caller gets null, and no query runs.
    if (null == orgId) {
      // no OrgID to lookup the value
      return null;
    }

    // The orgId is used directly as the PermalinkConf key.
    PermalinkConf conf = findById(orgId, connection);

    // A given orgId without a config is an error, unlike a null orgId.
    if (conf == null) {
      ErrorCodeException errorCodeException = new ErrorCodeException("No permalink config found for id " + orgId);
      throw errorCodeException;
    }

    return conf.getPermalink();
  }

  /**
   * Deletes by example on permalinkConfId and discards the number of deleted rows.
   */
  public void deletePermalinkConf(Long permalinkConfId, Connection connection) throws StatusException, SQLException
  {
    PermalinkConf permalinkConfExample = new PermalinkConf();
    permalinkConfExample.setPermalinkConfId(permalinkConfId);
    deleteBoCount(permalinkConfExample, connection);
  }

    /**
     * Inserts a new permalink configuration; its id is set on the object.
     */
    public void insertPermalinkConf(PermalinkConf conf, Connection connection) throws SQLException, StatusException, BoException {
        insert(conf, connection);
    }

    /**
     * Sets the values of conf on the configurations that match where.
     *
     * @return the number of updated rows
     */
    public long updatePermalinkConf(PermalinkConf conf, PermalinkConf where, Connection connection)
            throws SQLException, StatusException, BoException {
        try {
            return replaceBo(conf, where, connection);
        } catch (LookupException e) {
            throw new BoException(conf, "Not allowed to update the permalink configuration: " + e.getMessage());
        }
    }
}
