/*
 * Serves cryptographic algorithms over REST. GET without a path parameter lists every algorithm
 * the DAO finds. GET with a path parameter shows the algorithm whose ID is that parameter. POST
 * with an ID and an update of type suitability stores new suitability dates for that algorithm,
 * and PUT is refused. Each operation first asks the inherited access checker for its own
 * permission and answers 403 when it is missing. The GET handlers leave their result in resultMap,
 * which buildView later renders, choosing the list or detail view by the same path-parameter test
 * as executeGet.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import welroren.dave.bo.CryptoAlg;

public class CryptoAlgResource extends OcspCertSearch
{
  @Override
  protected void executeGet(AppContext appContext, Connection db)
    throws SQLException, StatusException, ErrorCodeException
  {
    // The branch must match buildView, which reads resultMap as a list keyed by OID when no path
    // parameter is given and as one algorithm's fields otherwise.
    if (hasPathParam())
      resultMap = getCryptoAlgDetails(getParamLong(0), appContext, db);
    else
      resultMap = listCryptoAlgs(appContext, db);
  }

  private final Map<String, Object> listCryptoAlgs(AppContext appContext, Connection db)
    throws SQLException, ErrorCodeException
  {
    if (!accessChecker.hasPermission("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.getCryptoAlgList",
      (ProviderSupplier) appContext, db))
      throw new ErrorCodeException("User '" + accessChecker.getUserName() +
        "' is not allowed to get list of known cryptographic algorithms.", 403);

    Map map = new HashMap();

    CryptoAlgDao cryptoAlgDao =
      new CryptoAlgDao(appContext, getAuthContext());
    CryptoAlg[] cryptoAlgs = cryptoAlgDao.findAll(db);
    CryptoAlg cryptoAlg;
    // Entries are keyed by the OID as text. Because HashMap.put replaces, two algorithms with the
    // same OID leave only the later one in findAll's order. With no algorithms the result is an
    // empty map.
    for (int i = 0; i < cryptoAlgs.length; i++)
    {
      cryptoAlg = cryptoAlgs[i];
      map.put(String.valueOf(cryptoAlg.getOid()), cryptoAlgToMap(cryptoAlg));
    }

    return map;
  }

  private final Map<String, Object> getCryptoAlgDetails(Long oid, AppContext appContext, Connection db)
    throws SQLException, StatusException, ErrorCodeException
  {
    if (!accessChecker.hasPermission("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.getCryptoAlgDetails",
      (ProviderSupplier) appContext, db))
      throw new ErrorCodeException("User '" + accessChecker.getUserName() +
        "' is not allowed to get details of known cryptographic algorithms.", 403);

    HashMap map = new HashMap();
    CryptoAlgDao cryptoAlgDao =
      new CryptoAlgDao(appContext, getAuthContext());
    CryptoAlg cryptoAlg =
      cryptoAlgDao.findById(oid, db);
    // An unknown ID is not an error: the result is then an empty map, which the detail view still
    // fills into its template.
    if (cryptoAlg != null)
      return cryptoAlgToMap(cryptoAlg);

    return map;
  }

  @Override
  protected void executePost(AppContext appContext, Connection db)
    throws SQLException, StatusException, ErrorCodeException
  {
    if (!hasPathParam())
      throw wrongParameterCountError();

    Long oid = getParamLong(0);

    JsonObject jsonObj = getRequest().getJsonBody();
    // Any other body, including none or one without an update value, is accepted silently and
    // changes nothing. Calling equals on the constant also copes with a null value.
    if ((jsonObj != null) && ("suitability".equals(jsonObj.getString("update"))))
    {
      updateCryptoAlg(oid, appContext, db);
    }
  }

  @Override
  protected void executePut(AppContext appContext, Connection db)
    throws ErrorCodeException
  {
    throw methodNotAllowedException();
  }

  private final void updateCryptoAlg(Long oid, AppContext appContext, Connection db)
    throws SQLException, StatusException, ErrorCodeException
  {
    if (!accessChecker.hasPermission("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.updateCryptoAlgorithm",
      (ProviderSupplier) appContext, db))
      throw new ErrorCodeException("User '" + accessChecker.getUserName() +
        "' is not allowed to update cryptographic algorithm.", 403);

    JsonObject jsonObj = getRequest().getJsonBody();

    CryptoAlg cryptoAlg = new CryptoAlg();

    // Set by each date field present in the body, so the DAO is called only when at least one of
    // the three dates was given. A body with none does no database work and reports no error.
    boolean updated = false;

    String dateStr = jsonObj.getString("evidenceValueUntil");
    if (dateStr != null)
    {
      Date date;
      try
      {
        // A malformed date stops the whole update with 400 before anything is written, even if an
        // earlier field parsed. The message names the field that failed.
        date = parseDate(dateStr);
      }
      catch (ParseException pe) {
        throw new ErrorCodeException("Could not parse the specified suitability date evidenceValueUntil: " +
          pe.getMessage(), 400, pe);
      }

      updated = true;
      cryptoAlg.setEvidenceValueUntil(date);
    }

    dateStr = jsonObj.getString("toBeUsedUntil");
    if (dateStr != null)
    {
      Date date;
      try
      {
        date = parseDate(dateStr);
      }
      catch (ParseException pe) {
        throw new ErrorCodeException("Could not parse the specified suitability date toBeUsedUntil: " +
          pe.getMessage(), 400, pe);
      }

      updated = true;
      cryptoAlg.setToBeUsedUntil(date);
    }

    dateStr = jsonObj.getString("toBeUsedUntilTrSrv");
    if (dateStr != null)
    {
      Date date;
      try
      {
        date = parseDate(dateStr);
      }
      catch (ParseException pe) {
        throw new ErrorCodeException("Could not parse the specified suitability date toBeUsedUntilTrSrv: " +
          pe.getMessage(), 400, pe);
      }

      updated = true;
      cryptoAlg.setToBeUsedUntilTrSrv(date);
    }

    if (updated)
    {
      CryptoAlgDao cryptoAlgDao = new CryptoAlgDao(appContext, getAuthContext());

      // Only the id is set on the bean handed to update as the previous state.
      CryptoAlg oldCryptoAlg = new CryptoAlg();
      oldCryptoAlg.setId(oid);

      try
      {
        // The new bean carries only the dates that were sent. DAO failures become a 500 error with
        // the DAO's message.
        cryptoAlgDao.update(cryptoAlg, oldCryptoAlg, db);
      }
      catch (BoException e) {
        throw new ErrorCodeException("Could not update the suitability date: " +
          e.getMessage(), 500, e);
      }
    }
  }

  @Override
  protected Set<Integer> getAllowedMethods()
  {
    return getAndPostMethods;
  }

  @Override
  public StringBuilder buildView() {
    if (hasPathParam())
      return buildDetailView();

    return buildListView();
  }

  private final StringBuilder buildListView() {
    StringBuilder retVal = startListView("cryptoalg");
    StringBuilder itemPattern = loadPattern("pattern/pattern_cryptoalg_listitem.html");

    // Rows appear in the order of their oidstr value rather than in the map's own order.
    String[] keys = getSortedKeys(resultMap, "oidstr").toArray(new String[0]);
    String key;
    for (int i = 0; i < keys.length; i++)
    {
      key = keys[i];
      Map map = (Map)resultMap.get(key);

      // For example, a row whose toBeUsedUntil holds a Date gains toBeUsedUntilTime with that date
      // as local text, so the item pattern can show it. The row in resultMap itself is left
      // unchanged.
      map = formatDateFields(map, new String[] { "toBeUsedUntilTime", "toBeUsedUntilTrSrvTime", "evidenceValueUntilTime" });

      StringBuilder buf = new StringBuilder(itemPattern);
      StringUtils.replacePlaceholders(buf, map);

      retVal.append(buf);
    }

    retVal.append(loadPattern("pattern/pattern_listview_end.html"));

    return retVal;
  }

  /** Same as {@link #buildListPage(String)}: the head of the list page. */
  private final StringBuilder startListView(String listName)
  {
    return buildListPage(listName);
  }

  /**
   * A copy of the map with, for each given field "xTime", the date of the field "x" as text in
   * the local date and time format; other values stay as they are.
   */
  private static Map<String, Object> formatDateFields(Map<String, Object> map, String[] fields)
  {
    // Copying keeps resultMap's rows free of the added text fields.
    final Map<String, Object> result = new HashMap<>(map);
    for (String field : fields)
    {
      // Drops the four-letter suffix to find the source field, so toBeUsedUntilTime reads
      // toBeUsedUntil.
      final Object value = map.get(field.substring(0, field.length() - "Time".length()));
      // A missing or non-Date source value adds nothing, so the Time field keeps whatever the row
      // already had, if anything.
      if (value instanceof Date)
        result.put(field, DateUtils.formatLocalDateTime((Date) value, Locale.getDefault()));
    }
    return result;
  }

  private final StringBuilder buildDetailView()
  {
    StringBuilder retVal = loadPattern("pattern/pattern_cryptoalg_details.html");
    StringUtils.replacePlaceholders(retVal, toTemplateMap(resultMap));

    return retVal;
  }
}
