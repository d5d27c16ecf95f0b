/*
 * Reads, creates and changes UsrCntngntPckg rows, which hold per-package counts for a user
 * contingent (signatures, seals, identifications, SMS), an unlimited flag for each count, a
 * validity window, a payment type and a deactivated flag. Most methods fill a fresh UsrCntngntPckg
 * as a filter or as new values and pass it to inherited helpers such as findByExample, replaceBo
 * and deleteBoCount, always on the caller's Connection. createPackage builds a package from a
 * CntngntTemplate times a quantity. changeQuantity later adds or subtracts template counts through
 * collectColumnValues and addToColumns. deactivateExpiredPackages retires expired invoice packages
 * and removes the user's contingent groups once none of that contingent's invoice packages stays
 * valid.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntngntTemplate;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntPckg;

/**
 * Every method works on the Connection it is given and opens no connection of its own, so the
 * caller decides how calls are grouped and committed.
 */
public class ContingentPackageService extends BusinessLogic<UsrCntngntPckg> {

  public ContingentPackageService(AppContext appContext, SecAppServerThread serverThread) {
    super(appContext, serverThread);
  }

  @Override
  protected UsrCntngntPckg newBo() {
    return new UsrCntngntPckg();
  }

  /**
   * Lists the packages of one user contingent, sorted by deactivated and then by payment type id,
   * and never returns null.
   */
  @NotNull
  public List<UsrCntngntPckg> findPackages(@NotNull Long userContingentId, boolean includeDeactivated, @NotNull Connection dbConn)
          throws SQLException {
    Objects.requireNonNull(userContingentId, "userContingentId is null");
    Objects.requireNonNull(dbConn, "dbConn is null");
    UsrCntngntPckg example = new UsrCntngntPckg();
    example.setUserContingentId(userContingentId);
    // When deactivated rows are wanted, the flag is left unset so it does not filter, and both
    // states match.
    if (!includeDeactivated)
      example.setDeactivated(Boolean.FALSE);
    example.setSortOrder("deactivated ASC, cntngntPayTypeId ASC");
    return findByExample(example, dbConn);
  }

  /**
   * Like findPackages, but it narrows the filter to a single subscription id and to the
   * STRIPE_SUBSCRIPTION pay type, and it sets no sort order.
   */
  @NotNull
  public List<UsrCntngntPckg> findPackagesByStripeSub(@NotNull Long userContingentId, @NotNull Long stripeSubId,
                                                      boolean includeDeactivated, @NotNull Connection dbConn) throws SQLException {
    Objects.requireNonNull(userContingentId, "userContingentId is null");
    Objects.requireNonNull(stripeSubId, "stripeSubId is null");
    Objects.requireNonNull(dbConn, "dbConn is null");
    UsrCntngntPckg example = new UsrCntngntPckg();
    example.setUserContingentId(userContingentId);
    example.setStripeSubId(stripeSubId);
    example.setCntngntPayTypeId(CntngntPayTypeDao.STRIPE_SUBSCRIPTION);
    if (!includeDeactivated)
      example.setDeactivated(Boolean.FALSE);
    return findByExample(example, dbConn);
  }

  /**
   * Turns each package from findPackages into a map of display strings, in the same order. Every
   * Ul flag, count, date, deactivated flag and id must be non-null, because each one is unboxed or
   * formatted without a null check.
   */
  @NotNull
  public List<Map<String, Object>> toPackageMaps(@NotNull Long userContingentId, @NotNull String unlimitedLabel,
                                                 boolean includeDeactivated, @NotNull Connection dbConn) throws SQLException {
    List<UsrCntngntPckg> packages = findPackages(userContingentId, includeDeactivated, dbConn);
    List result = new ArrayList(packages.size());
    // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
    // threads, since that class is not thread-safe.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    for (UsrCntngntPckg pckg : packages) {
      Map entry = new HashMap();
      // The unlimited flag wins over the stored count. With ulSimpleSig true and unlimitedLabel
      // "∞", the map holds "∞" whatever simpleSig contains.
      entry.put("simpleSig", pckg.getUlSimpleSig().booleanValue() ? unlimitedLabel : pckg.getSimpleSig().toString());
      entry.put("advancedSig", pckg.getUlAdvancedSig().booleanValue() ? unlimitedLabel : pckg.getAdvancedSig().toString());
      entry.put("advancedSeal", pckg.getUlAdvancedSeal().booleanValue() ? unlimitedLabel : pckg.getAdvancedSeal().toString());
      entry.put("qualifiedSealId", pckg.getUlQualifiedSealId().booleanValue() ? unlimitedLabel : pckg.getQualifiedSealId().toString());
      entry.put("qualifiedSig", pckg.getUlQualifiedSig().booleanValue() ? unlimitedLabel : pckg.getQualifiedSig().toString());
      entry.put("qualifiedSeal", pckg.getUlQualifiedSeal().booleanValue() ? unlimitedLabel : pckg.getQualifiedSeal().toString());
      entry.put("simpleRmtSig", pckg.getUlSimpleRmtSig().booleanValue() ? unlimitedLabel : pckg.getSimpleRmtSig().toString());
      entry.put("advancedRmtSig", pckg.getUlAdvancedRmtSig().booleanValue() ? unlimitedLabel : pckg.getAdvancedRmtSig().toString());
      entry.put("qualifiedRmtSig", pckg.getUlQualifiedRmtSig().booleanValue() ? unlimitedLabel : pckg.getQualifiedRmtSig().toString());
      entry.put("qualifiedRmtSeal", pckg.getUlQualifiedRmtSeal().booleanValue() ? unlimitedLabel : pckg.getQualifiedRmtSeal().toString());
      entry.put("identification", pckg.getUlIdentification().booleanValue() ? unlimitedLabel : pckg.getIdentification().toString());
      entry.put("sms", pckg.getUlSms().booleanValue() ? unlimitedLabel : pckg.getSms().toString());
      // A userTypeQuantity of 3 with name "Team" gives "3 x Team". A null quantity gives just
      // "Team".
      entry.put("name", ((pckg.getUserTypeQuantity() != null) ? (pckg.getUserTypeQuantity() + " x ") : "") +
              pckg.getName());
      // An end date in year 9999 is shown as unlimitedLabel, and any other end date is formatted.
      // The start date is always formatted.
      entry.put("notValidAfter", (isUnlimited(pckg.getNotValidAfter())) ? unlimitedLabel : dateFormat.format(pckg.getNotValidAfter()));
      entry.put("notValidBefore", dateFormat.format(pckg.getNotValidBefore()));
      // Joins the payment type name and the runtime name with " - ".
      entry.put("type", CntngntPayTypeDao.paymentTypeName(pckg.getCntngntPayTypeId()) + " - " + CntngntRuntimeDao.runtimeTypeName(pckg.getRuntime()));
      entry.put("deactivated", pckg.getDeactivated().toString());
      entry.put("usrcntngntpckgid", pckg.getId().toString());
      // Only INVOICE_SUBSCRIPTION packages get "inline-flex", and every other package gets "none".
      // These are CSS display values that decide whether a renew control is shown.
      entry.put("packagerenewable", (pckg.getCntngntPayTypeId().equals(CntngntPayTypeDao.INVOICE_SUBSCRIPTION)) ? "inline-flex" : "none");
      result.add(entry);
    }
    return result;
  }

  /**
   * Returns the active packages of a contingent whose validity window the two pattern conditions
   * compare against the current time, with the soonest-ending package first.
   */
  public List<UsrCntngntPckg> findValidPackages(@NotNull Long userContingentId,
                                                @NotNull Connection dbConn) throws SQLException {
    Objects.requireNonNull(userContingentId, "userContingentId is null");
    Objects.requireNonNull(dbConn, "dbConn is null");
    UsrCntngntPckg example = new UsrCntngntPckg();
    example.setUserContingentId(userContingentId);
    // The BoException from addPatternCondition is wrapped in SQLException, so callers only handle
    // the declared SQLException.
    try {
      example.addPatternCondition("notValidBefore", 9, new Date());
      example.addPatternCondition("notValidAfter", 7, new Date());
    } catch (BoException boException) {
      throw new SQLException("Can't set pattern condition", boException);
    }
    example.setSortOrder("notValidAfter ASC");
    example.setDeactivated(Boolean.FALSE);
    return findByExample(example, dbConn);
  }

  // Unlimited packages end in the year 9999 (Date.getYear() counts from 1900)
  public static boolean isUnlimited(@NotNull Date date) {
    return (date.getYear() == 8099);
  }

  /**
   * Adds each value to its column (column = column + value; a negative value subtracts) in the
   * package with the id of the condition, and returns the number of changed rows. The columns must
   * be attributes of the package.
   */
  public int addToColumns(@NotNull UsrCntngntPckg condition, @NotNull List<String> columns, @NotNull List<Integer> values, @NotNull Connection conn) throws SQLException, StatusException {
    // A null id fails here, before any SQL is built. Lists of different lengths are rejected with
    // StatusException, because each column needs exactly one bound value.
    Objects.requireNonNull(condition.getId(), "Cannot change the columns of a UsrCntngntPckg. Its id is null.");
    if (columns.size() != values.size()) {
      throw new StatusException("Cannot change the columns " + columns + " of UsrCntngntPckg " + condition.getId() + ": " + values.size() + " values given.");
    }
    // Column names are pasted into the SQL text and are not bound, so each one is checked against
    // the package's own attribute names before use.
    final List<String> attributes = java.util.Arrays.asList(condition.defAttributes());
    final StringBuilder sql = new StringBuilder("UPDATE ").append(getQualifiedTableName(condition)).append(" SET ");
    for (int i = 0; i < columns.size(); i++) {
      final String column = columns.get(i);
      if (!attributes.contains(column)) {
        throw new StatusException("Cannot change the column '" + column + "': it is not an attribute of UsrCntngntPckg.");
      }
      // For columns [simpleSig, sms] this builds "UPDATE <table> SET simpleSig = simpleSig + ?,
      // sms = sms + ? WHERE <idAttr> = ?".
      sql.append(i == 0 ? "" : ", ").append(column).append(" = ").append(column).append(" + ?");
    }
    sql.append(" WHERE ").append(condition.getIdAttributeName()).append(" = ?");
    try (java.sql.PreparedStatement statement = conn.prepareStatement(sql.toString())) {
      // The values take parameters 1 to n in list order, and the id takes parameter n+1. In the
      // example above, -10 and 5 bind to 1 and 2, and the id binds to 3.
      int index = 1;
      for (Integer value : values) {
        statement.setInt(index++, value.intValue());
      }
      statement.setLong(index, condition.getId().longValue());
      // Returns the JDBC update count, which is 0 when no row has that id.
      return statement.executeUpdate();
    }
  }

  /**
   * Same as {@link #addToColumns(UsrCntngntPckg, List, List, Connection)}: the values are added to
   * the columns (a consumption passes negative values).
   */
  public int updateColumnValues(@NotNull UsrCntngntPckg condition, @NotNull List<String> columns, @NotNull List<Integer> values, @NotNull Connection conn) throws SQLException, StatusException {
    return addToColumns(condition, columns, values, conn);
  }

  /**
   * The delete count is ignored, so deleting an id that does not exist passes without error.
   */
  public void deletePackage(@NotNull Long packageId, @NotNull Connection dbConn) throws SQLException, StatusException {
    Objects.requireNonNull(packageId, "packageId is null");
    Objects.requireNonNull(dbConn, "dbConn is null");
    UsrCntngntPckg example = new UsrCntngntPckg();
    example.setId(packageId);
    deleteBoCount(example, dbConn);
  }

  /**
   * Removes every package of the contingent, both active and deactivated, and returns how many
   * rows went.
   */
  public long deleteByUserContingent(@NotNull Long userContingentId, @NotNull Connection conn)
          throws SQLException, StatusException {
    Objects.requireNonNull(userContingentId, "userContingentId is null");
    Objects.requireNonNull(conn, "conn is null");
    UsrCntngntPckg example = new UsrCntngntPckg();
    example.setUserContingentId(userContingentId);
    return deleteBoCount(example, conn);
  }

  /**
   * Writes only deactivated = TRUE, to the row matched by id, through replaceBo with separate
   * value and condition objects.
   */
  public void deactivatePackage(@NotNull Long packageId, @NotNull Connection conn)
          throws BoException, SQLException, StatusException {
    Objects.requireNonNull(packageId, "packageId is null");
    Objects.requireNonNull(conn, "conn is null");
    UsrCntngntPckg condition = new UsrCntngntPckg();
    condition.setId(packageId);
    UsrCntngntPckg values = new UsrCntngntPckg();
    values.setDeactivated(Boolean.TRUE);
    long updateCount = replaceBo(values, condition, conn);
    // Exactly one changed row counts as success. Zero, for an unknown id, or more than one raises
    // StatusException, and nothing is logged as done.
    if (updateCount == 1L) {
      Logger.logInfo("Deactivated UsrCntngntPckg with ID " + packageId);
    } else {
      throw new StatusException("Could not deactivate UsrCntngntPckg with ID " + packageId + " because the update count is " + updateCount);
    }
  }

  /**
   * Flips the stored deactivated flag in two steps: it reads the current value and then writes the
   * opposite.
   */
  public void toggleDeactivated(@NotNull Long packageId, @NotNull Connection conn)
          throws BoException, SQLException, StatusException {
    Objects.requireNonNull(packageId, "packageId is null");
    Objects.requireNonNull(conn, "conn is null");
    // findById must return a row with a non-null flag, or unboxing fails. A stored true becomes
    // false, and a stored false becomes true.
    Boolean deactivated = !findById(packageId, conn).getDeactivated();
    UsrCntngntPckg condition = new UsrCntngntPckg();
    condition.setId(packageId);
    UsrCntngntPckg values = new UsrCntngntPckg();
    values.setDeactivated(deactivated);
    long updateCount = replaceBo(values, condition, conn);
    if (updateCount == 1L) {
      Logger.logInfo("Set Deactivated UsrCntngntPckg with ID " + packageId + " to " + deactivated);
    } else {
      throw new StatusException("Could not deactivate/activate UsrCntngntPckg with ID " + packageId + " because the update count is " + updateCount);
    }
  }

  /**
   * The opposite of deactivatePackage. It writes deactivated = FALSE and has the same rule that
   * exactly one row must change.
   */
  public void activatePackage(@NotNull Long packageId, @NotNull Connection conn)
          throws BoException, SQLException, StatusException {
    Objects.requireNonNull(packageId, "packageId is null");
    Objects.requireNonNull(conn, "conn is null");
    UsrCntngntPckg condition = new UsrCntngntPckg();
    condition.setId(packageId);
    UsrCntngntPckg values = new UsrCntngntPckg();
    values.setDeactivated(Boolean.FALSE);
    long updateCount = replaceBo(values, condition, conn);
    if (updateCount == 1L) {
      Logger.logInfo("Activated UsrCntngntPckg with ID " + packageId);
    } else {
      throw new StatusException("Could not activate UsrCntngntPckg with ID " + packageId + " because the update count is " + updateCount);
    }
  }

  /**
   * Replaces the package's end date, for example with a renewed period end. It succeeds only if
   * exactly one row changes.
   */
  public void updateNotValidAfter(@NotNull Long packageId, @NotNull Date currentPeriodEnd, @NotNull Connection conn)
          throws BoException, SQLException, StatusException {
    Objects.requireNonNull(packageId, "packageId is null");
    Objects.requireNonNull(currentPeriodEnd, "currentPeriodEnd is null");
    Objects.requireNonNull(conn, "conn is null");
    UsrCntngntPckg condition = new UsrCntngntPckg();
    condition.setId(packageId);
    UsrCntngntPckg values = new UsrCntngntPckg();
    values.setNotValidAfter(currentPeriodEnd);
    long updateCount = replaceBo(values, condition, conn);
    if (updateCount == 1L) {
      Logger.logInfo("Updated NotValidAfter for UsrCntngntPckg with ID " + packageId + " to " + currentPeriodEnd);
    } else {
      throw new StatusException("Could not update NotValidAfter for UsrCntngntPckg with ID " + packageId + " because the update count is " + updateCount);
    }
  }

  /**
   * Adjusts a package after its quantity changes. The template counts times quantityDelta are
   * added to the stored counts, and then userTypeQuantity is set to newQuantity. The caller
   * supplies both numbers, and they are not checked against each other.
   */
  public void changeQuantity(@NotNull UsrCntngntPckg pckg,
                             @NotNull CntngntTemplate template,
                             int quantityDelta, int newQuantity, @NotNull Connection conn) throws BoException, SQLException, StatusException {
    // A new quantity of 0 only deactivates the package. Its counts stay as they are, and the
    // quantity 0 is still written at the end.
    if (newQuantity == 0) {
      Logger.logInfo("The Quantity has changed to 0. Deactivating package.");
      deactivatePackage(pckg.getId(), conn);
    } else if (quantityDelta > 0) {
      Logger.logInfo("Increasing quantity for Package " + pckg.getName() + " by " + quantityDelta);
      UsrCntngntPckg condition = new UsrCntngntPckg();
      condition.setId(pckg.getId());
      List<String> columns = new ArrayList();
      List<Integer> values = new ArrayList();
      // quantityDelta is the multiplier. With template simpleSig 10 and delta 2, simpleSig grows
      // by 20.
      collectColumnValues(template, columns, values, quantityDelta);
      Logger.logInfo("Adding to Columns " + columns + " with values " + values);
      // When the template has no positive counts, addToColumns is skipped, so it never gets an
      // empty column list.
      if (columns.isEmpty() || values.isEmpty()) {
        Logger.logInfo("No Value to update in package. Maybe only unlimited values are used.");
      } else {
        int changedRows = addToColumns(condition, columns, values, conn);
        // Exactly one row must change, or the quantity update below is not reached.
        if (changedRows != 1)
          throw new StatusException("Changing the UsrCntngntPckg with ID " + pckg.getId() + " can't be processed because the changed row count is " + changedRows);
      }
    } else if (quantityDelta < 0) {
      Logger.logInfo("Decreasing quantity for Package " + pckg.getName() + " by " + quantityDelta);
      UsrCntngntPckg condition = new UsrCntngntPckg();
      condition.setId(pckg.getId());
      List<String> columns = new ArrayList();
      List<Integer> values = new ArrayList();
      // A negative delta gives negative values. With simpleSig 10 and delta -1, the column is
      // reduced by 10.
      collectColumnValues(template, columns, values, quantityDelta);
      Logger.logInfo("Subtracting from Columns " + columns + " with values " + values);
      if (columns.isEmpty() || values.isEmpty()) {
        Logger.logInfo("No Value to update in package. Maybe only unlimited values are used.");
      } else {
        int changedRows = addToColumns(condition, columns, values, conn);
        if (changedRows != 1)
          throw new StatusException("Changing the UsrCntngntPckg with ID " + pckg.getId() + " can't be processed because the changed row count is " + changedRows);
      }
    } else {
      Logger.logInfo("No change in quantity.");
    }
    // Runs after every branch, including the zero and no-change cases, so the stored quantity
    // always ends at newQuantity.
    UsrCntngntPckg idCondition = new UsrCntngntPckg();
    idCondition.setId(pckg.getId());
    UsrCntngntPckg quantityValues = new UsrCntngntPckg();
    quantityValues.setUserTypeQuantity(Integer.valueOf(newQuantity));
    replaceBo(quantityValues, idCondition, conn);
  }

  /**
   * Adds a column name and template count × factor to the two parallel lists, for each count the
   * template sets. Both lists grow in step and keep the same order, which addToColumns relies on.
   * The names must be package attribute names, or addToColumns rejects them.
   */
  private final void collectColumnValues(@NotNull CntngntTemplate template,
                                         @NotNull List<String> columns,
                                         @NotNull List<Integer> values, int factor) {
    // A null or zero count is skipped. With simpleSig 5, sms 0 and factor -2, the result is
    // columns [simpleSig] and values [-10].
    if (template.getSimpleSig() != null && template.getSimpleSig().intValue() > 0) {
      columns.add("simpleSig");
      values.add(Integer.valueOf(template.getSimpleSig().intValue() * factor));
    }
    if (template.getAdvancedSig() != null && template.getAdvancedSig().intValue() > 0) {
      columns.add("advancedSig");
      values.add(Integer.valueOf(template.getAdvancedSig().intValue() * factor));
    }
    if (template.getAdvancedSeal() != null && template.getAdvancedSeal().intValue() > 0) {
      columns.add("advancedSeal");
      values.add(Integer.valueOf(template.getAdvancedSeal().intValue() * factor));
    }
    if (template.getQualifiedSealId() != null && template.getQualifiedSealId().intValue() > 0) {
      columns.add("qualifiedSealId");
      values.add(Integer.valueOf(template.getQualifiedSealId().intValue() * factor));
    }
    if (template.getQualifiedSig() != null && template.getQualifiedSig().intValue() > 0) {
      columns.add("qualifiedSig");
      values.add(Integer.valueOf(template.getQualifiedSig().intValue() * factor));
    }
    if (template.getQualifiedSeal() != null && template.getQualifiedSeal().intValue() > 0) {
      columns.add("qualifiedSeal");
      values.add(Integer.valueOf(template.getQualifiedSeal().intValue() * factor));
    }
    if (template.getSimpleRmtSig() != null && template.getSimpleRmtSig().intValue() > 0) {
      columns.add("simpleRmtSig");
      values.add(Integer.valueOf(template.getSimpleRmtSig().intValue() * factor));
    }
    if (template.getAdvancedRmtSig() != null && template.getAdvancedRmtSig().intValue() > 0) {
      columns.add("advancedRmtSig");
      values.add(Integer.valueOf(template.getAdvancedRmtSig().intValue() * factor));
    }
    if (template.getQualifiedRmtSig() != null && template.getQualifiedRmtSig().intValue() > 0) {
      columns.add("qualifiedRmtSig");
      values.add(Integer.valueOf(template.getQualifiedRmtSig().intValue() * factor));
    }
    if (template.getQualifiedRmtSeal() != null && template.getQualifiedRmtSeal().intValue() > 0) {
      columns.add("qualifiedRmtSeal");
      values.add(Integer.valueOf(template.getQualifiedRmtSeal().intValue() * factor));
    }
    if (template.getIdentification() != null && template.getIdentification().intValue() > 0) {
      columns.add("identification");
      values.add(Integer.valueOf(template.getIdentification().intValue() * factor));
    }
    if (template.getSms() != null && template.getSms().intValue() > 0) {
      columns.add("sms");
      values.add(Integer.valueOf(template.getSms().intValue() * factor));
    }
  }

  /**
   * Deletes every package that carries this subscription id, whatever contingent or state it has,
   * and only logs the count.
   */
  public void deleteByStripeSub(@NotNull Long stripeSubId, @NotNull Connection dbConn) throws SQLException, StatusException {
    Objects.requireNonNull(stripeSubId, "stripeSubId is null");
    Objects.requireNonNull(dbConn, "dbConn is null");
    UsrCntngntPckg example = new UsrCntngntPckg();
    example.setStripeSubId(stripeSubId);
    long deletedCount = deleteBoCount(example, dbConn);
    Logger.logInfo("Deleted " + deletedCount + " UsrCntngntPckg for StripeSubId " + stripeSubId);
  }

  /**
   * Builds and upserts a new active package from a template. Each count is the template count
   * times quantity, the unlimited flags are copied, and the validity window is chosen from the
   * runtime and payment type.
   */
  public static void createPackage(@NotNull CntngntTemplate template,
                                   @NotNull String name, @Nullable Long stripeTAId, @NotNull Long createdBy, @NotNull Long orgId,
                                   @Nullable Long stripeSubId, @Nullable Date currentPeriodEnd, @Nullable String stripeSubItemId, int quantity, @NotNull Long userContingentId,
                                   @Nullable Date notValidBefore, @NotNull Connection conn) throws StatusException {
    // The method is static, so it gets the registered service instance to reach upsertBo.
    ContingentPackageService service =
            (ContingentPackageService) BusinessLogicRegistry.getInstance(ContingentPackageService.class);
    UsrCntngntPckg pckg = new UsrCntngntPckg();
    pckg.setCreatedBy(createdBy);
    pckg.setOrgId(orgId);
    pckg.setDateCreated(new Date());
    pckg.setName(name);
    pckg.setUserContingentId(userContingentId);
    pckg.setStripeSubId(stripeSubId);
    pckg.setStripeTAId(stripeTAId);
    pckg.setCntngntUserTypeId(template.getCntngntUserTypeId());
    pckg.setCntngntPayTypeId(template.getCntngntPayTypeId());
    pckg.setDeactivated(Boolean.FALSE);
    // Each template count must be non-null here, since intValue is called without a guard. A
    // template simpleSig of 10 with quantity 3 stores 30.
    pckg.setSimpleSig(Long.valueOf(template.getSimpleSig().intValue() * quantity));
    pckg.setAdvancedSig(Long.valueOf(template.getAdvancedSig().intValue() * quantity));
    pckg.setAdvancedSeal(Long.valueOf(template.getAdvancedSeal().intValue() * quantity));
    pckg.setQualifiedSealId(Long.valueOf(template.getQualifiedSealId().intValue() * quantity));
    pckg.setQualifiedSig(Long.valueOf(template.getQualifiedSig().intValue() * quantity));
    pckg.setQualifiedSeal(Long.valueOf(template.getQualifiedSeal().intValue() * quantity));
    pckg.setSimpleRmtSig(Long.valueOf(template.getSimpleRmtSig().intValue() * quantity));
    pckg.setAdvancedRmtSig(Long.valueOf(template.getAdvancedRmtSig().intValue() * quantity));
    pckg.setQualifiedRmtSig(Long.valueOf(template.getQualifiedRmtSig().intValue() * quantity));
    pckg.setQualifiedRmtSeal(Long.valueOf(template.getQualifiedRmtSeal().intValue() * quantity));
    pckg.setIdentification(Long.valueOf(template.getIdentification().intValue() * quantity));
    pckg.setSms(Long.valueOf(template.getSms().intValue() * quantity));
    // The unlimited flags are copied from the template as they are and are not scaled by quantity.
    pckg.setUlSimpleSig(template.getUlSimpleSig());
    pckg.setUlAdvancedSig(template.getUlAdvancedSig());
    pckg.setUlAdvancedSeal(template.getUlAdvancedSeal());
    pckg.setUlQualifiedSealId(template.getUlQualifiedSealId());
    pckg.setUlQualifiedSig(template.getUlQualifiedSig());
    pckg.setUlQualifiedSeal(template.getUlQualifiedSeal());
    pckg.setUlSimpleRmtSig(template.getUlSimpleRmtSig());
    pckg.setUlAdvancedRmtSig(template.getUlAdvancedRmtSig());
    pckg.setUlQualifiedRmtSig(template.getUlQualifiedRmtSig());
    pckg.setUlQualifiedRmtSeal(template.getUlQualifiedRmtSeal());
    pckg.setUlIdentification(template.getUlIdentification());
    pckg.setUlSms(template.getUlSms());
    pckg.setRuntime(template.getRuntime());
    pckg.setStripeSubItemId(stripeSubItemId);
    pckg.setUserTypeQuantity(Integer.valueOf(quantity));
    // The start date defaults to now, and it must be set before the yearly invoice branch adds
    // days to it.
    if (notValidBefore != null) {
      pckg.setNotValidBefore(notValidBefore);
    } else {
      pckg.setNotValidBefore(new Date());
    }
    // The branch order decides the end date. A monthly or yearly STRIPE_SUBSCRIPTION takes the
    // given period end, which must then be non-null. A yearly INVOICE_SUBSCRIPTION gets start +
    // 365 days. An UNLIMITED runtime gets the year that isUnlimited checks for.
    if ((template.getRuntime().equals(CntngntRuntimeDao.MONTHLY_RUNTIME) ||
            template.getRuntime().equals(CntngntRuntimeDao.YEARLY_RUNTIME)) &&
            template.getCntngntPayTypeId().equals(CntngntPayTypeDao.STRIPE_SUBSCRIPTION)) {
      if (currentPeriodEnd == null)
        throw new StatusException("Can't set notValidAfter date for new package because currentPeriodEnd is null");
      pckg.setNotValidAfter(currentPeriodEnd);
    } else if (template.getRuntime().equals(CntngntRuntimeDao.YEARLY_RUNTIME) &&
            template.getCntngntPayTypeId().equals(CntngntPayTypeDao.INVOICE_SUBSCRIPTION)) {
      // A start of 10 days into a year gives an end 365 days later, and currentPeriodEnd is
      // ignored here.
      pckg.setNotValidAfter(DateUtils.addDays(pckg.getNotValidBefore(), 365));
    } else if (template.getRuntime().equals(CntngntRuntimeDao.UNLIMITED_RUNTIME)) {
      try {
        // The year in this string matches the one isUnlimited tests, so toPackageMaps later shows
        // these packages with the unlimited label.
        Date date = DateUtils.parseDate("31.12.9999 00:00:00");
        pckg.setNotValidAfter(date);
      } catch (ParseException parseException) {
        throw new StatusException("Can't set notValidAfter date", parseException);
      }
    } else {
      // Any other runtime and pay type pair, such as a monthly invoice template, is refused before
      // anything is written.
      throw new StatusException("Can't set setNotValidAfter date for package");
    }
    try {
      // BoException and SQLException are both wrapped as StatusException, and the log line runs
      // only after a successful upsert.
      service.upsertBo(pckg, conn);
    } catch (BoException|SQLException boException) {
      throw new StatusException("Can't insert UsrCntngntPckg", boException);
    }
    Logger.logInfo("Inserted UsrCntngntPckg: " + pckg);
  }

  /**
   * For one organisation, finds the active INVOICE_SUBSCRIPTION packages that the notValidAfter
   * condition marks as expired relative to now, and deactivates each of them. It then removes the
   * user's contingent groups when no valid invoice package is left for that contingent.
   */
  public void deactivateExpiredPackages(Long orgId, Connection conn)
          throws StatusException, SQLException, BoException, ErrorCodeException {
    UsrCntngntPckg expiredQuery = new UsrCntngntPckg();
    expiredQuery.setOrgId(orgId);
    expiredQuery.setDeactivated(Boolean.FALSE);
    // This uses the same operator code 9 that findValidPackages applies to notValidBefore, this
    // time against notValidAfter.
    expiredQuery.addPatternCondition("notValidAfter", 9, new Date());
    expiredQuery.setCntngntPayTypeId(CntngntPayTypeDao.INVOICE_SUBSCRIPTION);
    List<UsrCntngntPckg> expiredPackages = findByExample(expiredQuery, conn);
    if (expiredPackages.isEmpty())
      Logger.logInfo("No packages to deactivate");
    for (UsrCntngntPckg expired : expiredPackages) {
      Logger.logInfo("Will deactivate the package " + expired);
      // The package is deactivated before the count below, so the deactivated = FALSE filter no
      // longer matches it and it cannot count as the last valid package.
      deactivatePackage(expired.getId(), conn);
      UsrCntngntPckg validQuery = new UsrCntngntPckg();
      validQuery.setUserContingentId(expired.getUserContingentId());
      validQuery.setDeactivated(Boolean.FALSE);
      validQuery.addPatternCondition("notValidAfter", 7, new Date());
      validQuery.setOrgId(orgId);
      validQuery.setCntngntPayTypeId(CntngntPayTypeDao.INVOICE_SUBSCRIPTION);
      // The count is limited to the same contingent, organisation and invoice pay type, with the
      // operator code 7 condition on notValidAfter. Packages of other pay types do not keep the
      // groups in place.
      if (countRows(validQuery, conn) == 0L) {
        // The contingent row must exist, because its admin id is read without a null check.
        Long adminId = ((UserContingent) ((UserContingentDao) BusinessLogicRegistry.getInstance(UserContingentDao.class))
                .findById(expired.getUserContingentId(), conn)).getAdmin();
        Logger.logInfo("There is no valid package for the user, so we remove the user groups for " + expired);
        ContingentUserTypeManager userTypeManager = SecPkiSessionRegistry.getInstance().getContingentUserTypeManager();
        try {
          // The group removal is keyed by the contingent's admin, the expired package's user type
          // and the organisation. A DaoException stops the loop as a StatusException, and packages
          // that come later in the list are not processed.
          userTypeManager.removeUserContingent(adminId, expired.getCntngntUserTypeId(), orgId);
        } catch (DaoException daoException) {
          throw new StatusException("Can't remove user groups", daoException);
        }
      }
    }
  }
}
