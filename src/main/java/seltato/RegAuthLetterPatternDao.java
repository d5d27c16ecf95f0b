/*
 * Reads, deletes and upserts RegAuthLttrPttrn records tied to a pin letter ID, using the
 * example-based operations of BusinessLogic. Each method fills a new RegAuthLttrPttrn as an
 * example and runs the operation on the Connection the caller supplies. A null pin letter ID is
 * rejected first with NullPointerException.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.RegAuthLttrPttrn;

public class RegAuthLetterPatternDao extends BusinessLogic<RegAuthLttrPttrn> {
    public RegAuthLetterPatternDao(AppContext appContext, SecAppServerThread secAppServerThread) {
        super(appContext, secAppServerThread);
    }

    @Override
    protected RegAuthLttrPttrn newBo() {
        return new RegAuthLttrPttrn();
    }

  /**
   * The example carries only the pin letter ID before it goes to findByExample.
   */
  public @NotNull List<RegAuthLttrPttrn> findByPinLetterId(@NotNull Long pinLetterId, Connection con)
          throws SQLException {
    Objects.requireNonNull(pinLetterId, "Cannot get the list of registry authority pin letter pattern. The " +
            "pin letter ID is null.");
    RegAuthLttrPttrn regAuthLttrPttrnExample = new RegAuthLttrPttrn();
    regAuthLttrPttrnExample.setPinLetterId(pinLetterId);
    return findByExample(regAuthLttrPttrnExample, con);
  }

  public long deleteByPinLetterId(@NotNull Long pinLetterId, Connection con)
          throws StatusException, SQLException {
    Objects.requireNonNull(pinLetterId, "Cannot delete registry authority pin letter pattern. The pin letter ID " +
            "is null.");
    RegAuthLttrPttrn regAuthLttrPttrnExample = new RegAuthLttrPttrn();
    regAuthLttrPttrnExample.setPinLetterId(pinLetterId);
    // Returns the count reported by deleteBoCount.
    return deleteBoCount(regAuthLttrPttrnExample, con);
  }

  public void addPattern(@NotNull Long pinLetterId
          , String patternName
          , String pttrnColumn
          , Connection con) throws StatusException, SQLException {
    Objects.requireNonNull(pinLetterId, "Cannot add registry authority pin letter pattern. The pin letter ID " +
            "is null.");
    // The ID is checked first, so a null ID throws NullPointerException even when the strings are
    // also invalid; a null or empty name or column throws StatusException.
    if (StringUtils.isNullOrEmpty(patternName)) {
      throw new StatusException("Cannot add registry authority pin letter pattern. The pattern name is null" +
              " or empty.");
    }
    if (StringUtils.isNullOrEmpty(pttrnColumn)) {
      throw new StatusException("Cannot add registry authority pin letter pattern. The pattern column" +
              " name is null or empty.");
    }
    RegAuthLttrPttrn regAuthLttrPttrn = new RegAuthLttrPttrn();
    regAuthLttrPttrn.setPinLetterId(pinLetterId);
    regAuthLttrPttrn.setPatternName(patternName);
    regAuthLttrPttrn.setPatternColumn(pttrnColumn);
    try {
      // A BoException from upsertBo is rewrapped as StatusException with its message appended,
      // while SQLException passes through unchanged.
      upsertBo(regAuthLttrPttrn, con);
    } catch (BoException e) {
      throw new StatusException("Cannot add registry authority pin letter pattern" +
              ": " + e.getMessage(), e);
    }
  }
}
