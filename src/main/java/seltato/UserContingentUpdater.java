/*
 * Checks and consumes per-kind quotas of a user's or tenant's contingent for a ContingentUpdate.
 * updateUserContingent opens its own connection, calls verifyContingent with history enabled and
 * commits, rolling back on the failures it catches; checkUserContingent only checks, on the
 * caller's connection, without committing. verifyContingent resolves the contingent, loads its
 * valid packages, runs checkQuota for all twelve kinds before any consumeQuota call, then writes
 * one history row. consumeQuota spreads a negative change over the packages in list order, and
 * consumeColumn updates one column of one package row at a time.
 */
package seltato;

import static java.util.Objects.requireNonNull;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.UserContingent;
import welroren.user.bo.UserId;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntHistry;
import welroren.user.bo.UsrCntngntPckg;

class UserContingentUpdater {

  /**
   * Static and synchronized, so calls to this method share the class lock and run one at a time
   * within the JVM. Does nothing when the organisation has the user contingent disabled.
   */
  synchronized static void updateUserContingent(@NotNull ContingentUpdate update, @NotNull Long orgId,
      @Nullable String extSignerEmail) throws ContingentException {

    requireNonNull(update, "can't update user contingent as the update is null");
    requireNonNull(orgId, "can't update user contingent as the orgId is null");

    if (!UserConfigService2.isUserContingentEnabled(orgId)) {
      return;
    }

    Connection connection = null;
    final AppContext appContext = AppContext.getInstance();
    try {
      connection = appContext.getConnection();
      // Passing true makes verifyContingent consume the quota and insert a history row, which
      // become durable only at the commit below.
      verifyContingent(update, orgId, true, extSignerEmail, connection);
      connection.commit();
    } catch (ContingentException ce) {
      Logger.logWarning("Rollback user contingent counter update because the contingent is exhausted");
      appContext.rollback(connection, ce);
      // The original ContingentException is rethrown unchanged after rollback, so callers still
      // see which quota was exhausted; SQL and status failures are wrapped below.
      throw ce;
    } catch (StatusException | SQLException e) {
      Logger.logError("Rollback user contingent counter update because the contingent can't be checked");
      appContext.rollback(connection, e);
      throw new ContingentException(e.getMessage(), e);
    } finally {
      // Runs on success and failure alike, so the connection is closed after both commit and
      // rollback.
      appContext.closeConnection(connection);
    }
  }

  /**
   * Read-only variant: verifyContingent runs with updateHistory false, so no package is
   * decremented and no history is written. The caller keeps ownership of the connection, which is
   * neither committed nor closed here. The check is skipped when the organisation's contingent
   * flag is not set.
   */
  static void checkUserContingent(@NotNull ContingentUpdate update, @NotNull Long orgId, Connection connection)
      throws ContingentException {
    requireNonNull(update, "can't check user contingent as the update is null");
    requireNonNull(orgId, "can't check user contingent as the orgId is null");

    try {
      final boolean contingentFlagSet =
          SecPkiSessionRegistry.getInstance().getUserConfigService().isContingentFlagSet(orgId);
      if (contingentFlagSet) {
        verifyContingent(update, orgId, false, null, connection);
      }
    } catch (StatusException | ErrorCodeException | SQLException e) {
      throw new ContingentException(e.getMessage(), e);
    }
  }

  private static void verifyContingent(@NotNull ContingentUpdate update, @NotNull Long orgId, boolean updateHistory,
      @Nullable String extSignerEmail, Connection connection) throws StatusException, ContingentException {
    requireNonNull(update, "update object is null");

    // Seal kinds are detected by being non-null, so a seal count of zero still enters this branch.
    // Seal updates without a user id, or from a user whose type id is 1, return without any check
    // or consumption.
    if (update.getAdvancedSeal() != null ||
        update.getQualifiedSealId() != null ||
        update.getQualifiedSeal() != null) {
      if (update.getUserIdId() == null) {
        Logger.logInfo(
            "A SignRequest wants to update " + update + " but no useridid is set, so we don't count it " +
                "into the contingent because it's a general action like sealing the protocol.");
        return;
      }
      //check the user type. if it is certificate, we skip this check.
      final UserIdService2 userIdService = BusinessLogicRegistry.getInstance(UserIdService2.class);
      UserId id;
      try {
        // A SQLException here becomes a StatusException, which updateUserContingent wraps into a
        // ContingentException after rollback.
        id = userIdService.findUserById(update.getUserIdId(), connection);
      } catch (SQLException e) {
        Logger.logError("Can't get user type of useridid " + update.getUserIdId());
        throw new StatusException("Can't get user type", e);
      }
      if (id.getUserIdTypeId().intValue() == 1) {
        Logger.logInfo("UserIdId " + update.getUserIdId() +
            " wants to update " + update + " but is a certificate user, so we don't count it " +
            "into the contingent because it's a general action like sealing the protocol.");
        return;
      }
    }

    // Every non-seal update must carry a user id; without one this throws a NullPointerException,
    // which no catch in this class handles.
    Objects.requireNonNull(update.getUserIdId(), "Update.userIdId object is null");
    try {
      final UserContingent currentUserContingent;
      final UserContingentDao cd = BusinessLogicRegistry.getInstance(UserContingentDao.class);
      // Tenants are charged against the contingent bound to the organisation itself; other
      // organisations use the contingent assigned to the user, which must exist and be confirmed.
      if (OrgDao.isTenant(orgId, connection)) {
        currentUserContingent = cd.findByTenantId(orgId, connection);
        Logger.logInfo("Checking the Tenant Contingent for OrgId " + orgId);
      } else {
        final UsrCntngntAssign assignment = BusinessLogicRegistry.getInstance(ContingentAssignService.class)
            .findAssignByUserId(update.getUserIdId(), connection);
        if (assignment == null) {
          Logger.logInfo("No user contingent assigned to sign or identify to userIdId " + update.getUserIdId() + ".");
          // A missing assignment and a missing contingent below raise the same exception.
          throw ContingentException.noUserContingentAssigned();
        }
        if (!assignment.getConfirmed()) {
          Logger.logInfo("The pending user contingent invitation is not confirmed yet. " +
              "The user (userIdId " + update.getUserIdId() + ") is not allowed to sign or identify.");
          throw ContingentException.userNotConfirmed();
        }
        currentUserContingent = cd.findById(assignment.getUserContingentId(), connection);
        Logger.logInfo("Checking the User Contingent for UserIdId " + update.getUserIdId());
      }
      // Reached by both branches, since either lookup may find no contingent row.
      if (currentUserContingent == null) {
        Logger.logInfo("No user contingent found to sign or identify on this tenant.");
        throw ContingentException.noUserContingentAssigned();
      }
      final List<UsrCntngntPckg> validPackages = BusinessLogicRegistry.getInstance(ContingentPackageService.class)
          .findValidPackages(currentUserContingent.getId(), connection);

      Logger.logInfo("Checking UserContingentUpdate: " + update);
      Logger.logInfo("Current UserContingent: " + currentUserContingent);
      for (final UsrCntngntPckg pckg : validPackages) {
        Logger.logInfo("Current Package: " + pckg);
      }

      // With no valid packages, the invalid ones (findPackages with true) are only logged for
      // diagnosis before the update is refused.
      if (validPackages.isEmpty()) {
        Logger.logWarning("There are no valid packages for this user contingent.");
        final List<UsrCntngntPckg> invalidPackages = BusinessLogicRegistry.getInstance(ContingentPackageService.class)
            .findPackages(currentUserContingent.getId(), true, connection);
        if (invalidPackages.isEmpty()) {
          Logger.logInfo("There are also no invalid packages for this user contingent.");
        }
        for (final UsrCntngntPckg pckg : invalidPackages) {
          Logger.logInfo("Invalid Package: " + pckg);
        }
        throw ContingentException.noValidPackage();
      }

      // All twelve kinds are checked before any is consumed, so an update that exceeds one quota
      // fails before any package row has changed.
      checkQuota(update.getSimpleSig(), UsrCntngntPckg::getSimpleSig, UsrCntngntPckg::getUlSimpleSig, "Simple Signatures", validPackages);
      checkQuota(update.getAdvancedSig(), UsrCntngntPckg::getAdvancedSig, UsrCntngntPckg::getUlAdvancedSig, "Advanced Signatures", validPackages);
      checkQuota(update.getAdvancedSeal(), UsrCntngntPckg::getAdvancedSeal, UsrCntngntPckg::getUlAdvancedSeal, "Advanced Seals", validPackages);
      checkQuota(update.getQualifiedSealId(), UsrCntngntPckg::getQualifiedSealId, UsrCntngntPckg::getUlQualifiedSealId, "Qualified Seal IDs", validPackages);
      checkQuota(update.getQualifiedSig(), UsrCntngntPckg::getQualifiedSig, UsrCntngntPckg::getUlQualifiedSig, "Qualified Signatures", validPackages);
      checkQuota(update.getQualifiedSeal(), UsrCntngntPckg::getQualifiedSeal, UsrCntngntPckg::getUlQualifiedSeal, "Qualified Seals", validPackages);
      checkQuota(update.getSimpleRmtSig(), UsrCntngntPckg::getSimpleRmtSig, UsrCntngntPckg::getUlSimpleRmtSig, "Simple Remote Signatures", validPackages);
      checkQuota(update.getAdvancedRmtSig(), UsrCntngntPckg::getAdvancedRmtSig, UsrCntngntPckg::getUlAdvancedRmtSig, "Advanced Remote Signatures", validPackages);
      checkQuota(update.getQualifiedRmtSig(), UsrCntngntPckg::getQualifiedRmtSig, UsrCntngntPckg::getUlQualifiedRmtSig, "Qualified Remote Signatures", validPackages);
      checkQuota(update.getQualifiedRmtSeal(), UsrCntngntPckg::getQualifiedRmtSeal, UsrCntngntPckg::getUlQualifiedRmtSeal, "Qualified Remote Seals", validPackages);
      checkQuota(update.getIdentification(), UsrCntngntPckg::getIdentification, UsrCntngntPckg::getUlIdentification, "Identifications", validPackages);
      checkQuota(update.getSms(), UsrCntngntPckg::getSms, UsrCntngntPckg::getUlSms, "SMS", validPackages);

      if (updateHistory) {
        // Will decrement the first package with positive usage until there is no usage left. Respects packages that are unlimited.

        consumeQuota(update.getSimpleSig(), UsrCntngntPckg::getSimpleSig, UsrCntngntPckg::getUlSimpleSig, "simpleSig", "Simple Signatures", validPackages, connection);
        consumeQuota(update.getAdvancedSig(), UsrCntngntPckg::getAdvancedSig, UsrCntngntPckg::getUlAdvancedSig, "advancedSig", "Advanced Signatures", validPackages, connection);
        consumeQuota(update.getAdvancedSeal(), UsrCntngntPckg::getAdvancedSeal, UsrCntngntPckg::getUlAdvancedSeal, "advancedSeal", "Advanced Seals", validPackages, connection);
        consumeQuota(update.getQualifiedSealId(), UsrCntngntPckg::getQualifiedSealId, UsrCntngntPckg::getUlQualifiedSealId, "qualifiedSealId", "Qualified Seal IDs", validPackages, connection);
        consumeQuota(update.getQualifiedSig(), UsrCntngntPckg::getQualifiedSig, UsrCntngntPckg::getUlQualifiedSig, "qualifiedSig", "Qualified Signatures", validPackages, connection);
        consumeQuota(update.getQualifiedSeal(), UsrCntngntPckg::getQualifiedSeal, UsrCntngntPckg::getUlQualifiedSeal, "qualifiedSeal", "Qualified Seals", validPackages, connection);
        consumeQuota(update.getSimpleRmtSig(), UsrCntngntPckg::getSimpleRmtSig, UsrCntngntPckg::getUlSimpleRmtSig, "simpleRmtSig", "Simple Remote Signatures", validPackages, connection);
        consumeQuota(update.getAdvancedRmtSig(), UsrCntngntPckg::getAdvancedRmtSig, UsrCntngntPckg::getUlAdvancedRmtSig, "advancedRmtSig", "Advanced Remote Signatures", validPackages, connection);
        consumeQuota(update.getQualifiedRmtSig(), UsrCntngntPckg::getQualifiedRmtSig, UsrCntngntPckg::getUlQualifiedRmtSig, "qualifiedRmtSig", "Qualified Remote Signatures", validPackages, connection);
        consumeQuota(update.getQualifiedRmtSeal(), UsrCntngntPckg::getQualifiedRmtSeal, UsrCntngntPckg::getUlQualifiedRmtSeal, "qualifiedRmtSeal", "Qualified Remote Seals", validPackages, connection);
        consumeQuota(update.getIdentification(), UsrCntngntPckg::getIdentification, UsrCntngntPckg::getUlIdentification, "identification", "Identifications", validPackages, connection);
        consumeQuota(update.getSms(), UsrCntngntPckg::getSms, UsrCntngntPckg::getUlSms, "sms", "SMS", validPackages, connection);

        // The history row is written only after all twelve consumeQuota calls succeed, and it
        // refers to the contingent found above rather than to individual packages.
        final ContingentHistoryService historyService = new ContingentHistoryService(AppContext.getInstance(), null);
        final UsrCntngntHistry history = new UsrCntngntHistry();

        history.setUserContingentId(currentUserContingent.getUserContingentId());
        history.setDateCreated(new Date()); // current date


        SecSignIdBL secSignIdBl = new SecSignIdBL(AppContext.getInstance(), null);

        history.setUserIdID(update.getUserIdId());
        history.setUsername(secSignIdBl.findById(update.getUserIdId(), connection).getUserName());
        if (extSignerEmail != null) {
          history.setExtSignerEmail(extSignerEmail);
        }

        // if no value is set, we update as zero
        history.setSimpleSig(update.getSimpleSig() != null ? update.getSimpleSig() : 0L);
        history.setAdvancedSig(update.getAdvancedSig() != null ? update.getAdvancedSig() : 0L);
        history.setAdvancedSeal(update.getAdvancedSeal() != null ? update.getAdvancedSeal() : 0L);
        history.setQualifiedSealId(update.getQualifiedSealId() != null ? update.getQualifiedSealId() : 0L);
        history.setQualifiedSig(update.getQualifiedSig() != null ? update.getQualifiedSig() : 0L);
        history.setQualifiedSeal(update.getQualifiedSeal() != null ? update.getQualifiedSeal() : 0L);
        history.setSimpleRmtSig(update.getSimpleRmtSig() != null ? update.getSimpleRmtSig() : 0L);
        history.setAdvancedRmtSig(update.getAdvancedRmtSig() != null ? update.getAdvancedRmtSig() : 0L);
        history.setQualifiedRmtSig(update.getQualifiedRmtSig() != null ? update.getQualifiedRmtSig() : 0L);
        history.setQualifiedRmtSeal(update.getQualifiedRmtSeal() != null ? update.getQualifiedRmtSeal() : 0L);
        history.setIdentification(update.getIdentification() != null ? update.getIdentification() : 0L);
        history.setSms(update.getSms() != null ? update.getSms() : 0L);

        historyService.insertHistory(history, connection);
      }
    } catch (SQLException | BoException e) {
      // SQL and business-object failures surface as StatusException, which both
      // updateUserContingent and checkUserContingent convert to ContingentException.
      throw new StatusException("Can't check user contingent: " + e.getMessage(), e);
    }
  }

  /**
   * Passes when the change is null or zero, or when any valid package is unlimited for this kind.
   * Otherwise the remaining quota is the sum over all valid packages: for packages holding 3 and
   * 2, a change of -5 leaves 0 and passes, while -6 gives 5 + -6 = -1 and throws.
   */
  private static void checkQuota(@Nullable Long change, @NotNull Function<UsrCntngntPckg, Long> getValue, @NotNull Function<UsrCntngntPckg, Boolean> getUnlimited, @NotNull String displayName, @NotNull List<UsrCntngntPckg> validPackages) throws ContingentException {
    if (change != null && change != 0) {
      // An unlimited flag on one package lifts the limit for the whole contingent, whatever the
      // other packages hold.
      if (validPackages.stream().anyMatch(p -> getUnlimited.apply(p))) {
        return;
      }
      final Long remaining = validPackages.stream().map(getValue).reduce(0L, (a, b) -> a + b);
      if (remaining + change < 0L) {
        Logger.logInfo("The remaining quota in your user contingent for " + displayName + " is " + remaining + ". Your requests with the change of " + change + " can't be processed until you increase your contingent.");
        throw ContingentException.exhaustedOnCheck(displayName, remaining, change);
      }
    }
  }

  /**
   * Consumes a negative change from the packages in list order, skipping those with no positive
   * quota. Each package is drained as far as needed: with quotas 3 and 2 and a change of -4, the
   * first gets -3 (3 + -4 < 0, leaving -1) and the second gets -1 (2 + -1 >= 0), and then the
   * method returns. Any unlimited valid package makes the whole change free.
   */
  private static void consumeQuota(@Nullable Long change, @NotNull Function<UsrCntngntPckg, Long> getValue, @NotNull Function<UsrCntngntPckg, Boolean> getUnlimited, @NotNull String columnName, @NotNull String displayName, @NotNull List<UsrCntngntPckg> validPackages, Connection conn) throws StatusException, LookupException, SQLException, ContingentException {
    if (change != null && change != 0) {
      if (validPackages.stream().anyMatch(p -> getUnlimited.apply(p))) {
        Logger.logInfo("No need to consume UsrCntngntPckg on column " + columnName + " with valueToConsume " + change + " because it's unlimited.");
        return;
      }
      long valueToConsume = change;
      for (final UsrCntngntPckg pckg : validPackages) {
        // getValue's result is unboxed here, so the package value for this kind must be non-null.
        final long quota = getValue.apply(pckg);
        if (quota > 0) {
          if (quota + valueToConsume < 0) {
            // Takes the entire remaining quota of this package; the cast to int requires the
            // amount to fit in an int.
            consumeColumn(pckg, columnName, (int) -quota, conn);
            valueToConsume += quota;
          } else {
            // The remaining negative change fits into this package, so it is taken here in full
            // and nothing more is consumed.
            consumeColumn(pckg, columnName, (int) valueToConsume, conn);
            return;
          }
        }
      }
      if (valueToConsume > 0) {
        Logger.logInfo("The remaining quota in your user contingent for " + displayName + " is not enough to proceed. Your requests with the remaining change of " + valueToConsume + " can't be processed until you increase your contingent.");
        throw ContingentException.exhaustedOnUpdate(displayName, valueToConsume);
      }
    }
  }

  /**
   * Updates exactly one column of one package, identified by a key object carrying only the
   * package id, and passes valueToConsume as the single column value. Any changed-row count other
   * than 1, including 0 for a missing row, raises a StatusException, so updateUserContingent rolls
   * back the transaction.
   */
  private static void consumeColumn(@NotNull UsrCntngntPckg pckg, @NotNull String columnName, int valueToConsume, @NotNull Connection conn) throws LookupException, SQLException, StatusException {
    requireNonNull(pckg, "pckg is null");
    requireNonNull(pckg.getId(), "pckg.getId() is null");
    requireNonNull(columnName, "columnName is null");
    requireNonNull(conn, "conn is null");
    Logger.logInfo("Will consume UsrCntngntPckg " + pckg + " on column " + columnName + " with valueToConsume " + valueToConsume);
    final UsrCntngntPckg key = new UsrCntngntPckg();
    key.setId(pckg.getId());

    final int changedRows = BusinessLogicRegistry.getInstance(ContingentPackageService.class).updateColumnValues(key, ListUtil.newList(new String[]{columnName}), ListUtil.newList(new Integer[]{valueToConsume}), conn);
    if (changedRows != 1) {
      throw new StatusException("Changing the UsrCntngntPckg with ID " + pckg.getId() + " on column "
              + columnName + " with valueToConsume " + valueToConsume + " can't be processed because the changed row count is " + changedRows);
    }
  }
}
