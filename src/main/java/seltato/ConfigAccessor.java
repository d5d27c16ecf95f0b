/*
 * Declares three load and save pairs, each reading or writing one settings object for an
 * organization given by a non-null orgId; every method can throw SQLException.
 */
package seltato;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 * Accessor for several configurations of an ID Server organization.
 */
public interface ConfigAccessor {
  
  SmtpSignConfigTO loadPrimary(@NotNull Long orgId)
      throws ErrorCodeException, StatusException, SQLException, DaoException, BoException;

  /**
   * Besides the config and the orgId, saving the primary settings also needs a non-null
   * confirmSignUpId.
   */
  void savePrimary(SmtpSignConfigTO config, @NotNull Long orgId, @NotNull Long confirmSignUpId)
      throws BoException, StatusException, SQLException, DaoException;
  
  CheckSettings loadSecondary(@NotNull Long orgId)
      throws StatusException, SQLException, BoException;

  void saveSecondary(CheckSettings config, @NotNull Long orgId) 
      throws BoException, StatusException, SQLException;
  
  GeneralSettings loadTertiary(@NotNull Long orgId)
      throws StatusException, SQLException;

  void saveTertiary(GeneralSettings config, @NotNull Long orgId)
      throws StatusException, SQLException, BoException;

}
