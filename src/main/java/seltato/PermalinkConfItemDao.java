package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.PermalinkConfItem;

/**
 * Persistency for PermalinkConfItem business objects.
 */
public class PermalinkConfItemDao extends BusinessLogic<PermalinkConfItem>
{
  public PermalinkConfItemDao(AppContext context, SecAppServerThread thread) {
    super(context, thread);
  }

  @Override
  protected                                   PermalinkConfItem newBo()
  {
    return new PermalinkConfItem();
  }

  /**
   * Lists the Permalinkitems bound to a customization.
   *
   * @param orgId id of the customization
   * @param connection      database connection
   * @return                List of PermalinkItem objects
   * @throws java.sql.SQLException if database query is invalid, or another SQL error occurs
   */
  public List<PermalinkConfItem> findItems(Long orgId, Connection connection) throws SQLException
  {
    // load config entries
    PermalinkConfItem permalinkConfItemQuery = new PermalinkConfItem();
    // Items are selected by config ID, which is the orgId passed in.
    permalinkConfItemQuery.setPermalinkConfId(orgId);
    return findByExample(permalinkConfItemQuery, connection);
  }

  public void deleteItems(Long orgId, Connection connection) throws StatusException, SQLException
  {
    // delete existing items
    PermalinkConfItem permalinkConfItemQuery = new PermalinkConfItem();
    // Removes all items of the config. The deleted count is discarded.
    permalinkConfItemQuery.setPermalinkConfId(orgId);
    deleteBoCount(permalinkConfItemQuery, connection);
  }

  public void saveItems(List<PermalinkConfItem> permalinkConfItems, Connection connection) throws StatusException, SQLException, BoException
  {
    // Only inserts the list. Existing items are neither updated nor removed, so replacing a list
    // needs deleteItems first.
    insertBoList(permalinkConfItems, connection);
  }
}
