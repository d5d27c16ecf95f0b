package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.IncrHashTree;

/**
 * Business logic for incremental hash trees.
 */
public class IncrHashTreeService extends BusinessLogic<IncrHashTree> {

  /**
   * Standard constructor
   */
  public IncrHashTreeService(AppContext appContext, SecAppServerThread serverThread) {
    super(appContext, serverThread);
  }

  @Override
  protected IncrHashTree newBo() {
    return (new IncrHashTree());
  }

  /**
   * @see BusinessLogic#upsertBo(Entity, Connection).
   *
   * @param incrHashTree An incremental hash tree.
   * @param connection Open database connection.
   */
  @Override
  public void upsertBo(@NotNull IncrHashTree incrHashTree, Connection connection)
                                                          throws SQLException, StatusException, LookupException {
    // Set the default batch size.
    incrHashTree.setBatchSize(IncrHashTree.batchSize);
    // Every upsert through this service overwrites the caller's batch size with the class-wide
    // IncrHashTree.batchSize. It then calls the three-argument variant with false.
    super.upsertBo(incrHashTree, connection, false);
  }
}
