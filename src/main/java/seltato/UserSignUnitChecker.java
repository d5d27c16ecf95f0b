package seltato;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.SQLException;
import java.text.ParseException;

import org.jetbrains.annotations.Nullable;

/**
 * Check if a given user has at least one suitable SoftSignUnit attached.
 * If the user needs one (if it is configured this way), create one (softkey or D-Trust call).
 *
 */

public interface UserSignUnitChecker {
  /**
   * May create and store a sign unit as a side effect. In UserSignUnitService the first parameter
   * is the organisation id.
   */
  void ensureUserSignUnit(Long id, String username, Long userId, Boolean isNonRepudiation, @Nullable SecSignSession sessionTokenId, @Nullable InetAddress clientIP) throws StatusException, SQLException, ErrorCodeException, DatabaseException, SoftRejectException, IOException, ParseException, WrongPasswordException;
}
