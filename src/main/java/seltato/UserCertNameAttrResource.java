/*
 * Lists user certificate name attributes over REST; only GET is served, and POST and PUT are
 * refused. GET without a path parameter checks the list permission and fetches the attributes from
 * the DAO with a limits search. It returns one data map per attribute, keyed by its OID, with the
 * OID and the string form from OidNames added.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.dave.bo.UsrCrtNameAttr;

public class UserCertNameAttrResource extends OcspCertSearch
{
  @Override
  protected void executeGet(AppContext appContext, Connection db)
    throws SQLException, ErrorCodeException
  {
    // Any path parameter is rejected with 400 before the permission is checked.
    if (hasPathParam())
      throw new ErrorCodeException("Wrong number of parameter in url for this request.", 400);

    resultMap = listNameAttributes(appContext, db);
  }

  private final Map<String, Object> listNameAttributes(AppContext appContext, Connection db)
    throws SQLException, ErrorCodeException
  {
    if (!accessChecker.hasPermission("welroren.secsignid.rest.certocsp.v1.UserCertificateNameAttribute.getUserCertificateNameAttributeList",
      (ProviderSupplier) appContext, db))
      throw new ErrorCodeException("User '" + accessChecker.getUserName() +
        "' is not allowed to get list of user certificate name attributes.", 403);

    Map map = new HashMap();
    UsrCrtNameAttrDao userCertNameAttrDao =
      new UsrCrtNameAttrDao(appContext, getAuthContext());
    UsrCrtNameAttr searchBean = new UsrCrtNameAttr();
    searchBean.setAttrName("");

    UsrCrtNameAttr searchBeanWithLimits = new UsrCrtNameAttr();
    // find receives a bean whose lower limit is the bean with the attribute name set above,
    // switched to limit searching by activateLimits.
    searchBeanWithLimits.setLowerLimit(searchBean);
    searchBeanWithLimits.activateLimits();

    for (UsrCrtNameAttr nameAttribute : userCertNameAttrDao.find(searchBeanWithLimits, db)) {
      Map nameAttributeAttrs = toDataMap(nameAttribute);
      nameAttributeAttrs.put("oid", nameAttribute.getOid());
      nameAttributeAttrs.put("oidstr", OidNames.toOidString(nameAttribute.getOid()));
      // Keyed by the OID as text, so attributes sharing an OID leave only the last one found.
      map.put(String.valueOf(nameAttribute.getOid()), nameAttributeAttrs);
    }
    return map;
  }

  @Override
  protected void executePost(AppContext appContext, Connection db)
    throws ErrorCodeException
  {
    throw methodNotAllowedException();
  }

  @Override
  protected void executePut(AppContext appContext, Connection db)
    throws ErrorCodeException
  {
    throw methodNotAllowedException();
  }

  @Override
  protected Set<Integer> getAllowedMethods()
  {
    return getOnlyMethods;
  }
}
