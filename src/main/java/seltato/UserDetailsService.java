package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.user.bo.ExtPersonData;

/**
 * Request-scoped lookup of the details stored for a person.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class UserDetailsService {

  @Injectable
  private AppContext context;
  @Injectable
  private Connection connection;

  /**
   * The external data of the person under the keys the REST resources use for it (extpersonid,
   * extguid, ...): the content stored for each type; the GUIDs (type 11), of which a person may
   * have several, as a list.
   */
  public Map<String, Object> getExtPersonData(Long personId) throws SQLException, StatusException {
    final Map<String, Object> result = new HashMap<>();
    // All rows are loaded once and scanned again for each type.
    final List<ExtPersonData> rows = new ExtPersonDataDao(context, null).findByPersonId(personId, connection);
    for (final Map.Entry<String, Integer> type : UserRestResource.extPersonTypes.entrySet()) {
      final List<String> values = new ArrayList<>();
      for (final ExtPersonData row : rows) {
        // Rows without a type match no key and are ignored.
        if (row.getPersonDataTypeId() != null && row.getPersonDataTypeId().intValue() == type.getValue().intValue()) {
          values.add(row.getContent());
        }
      }
      // The GUID key is always present, as an empty list when there is none. Other keys are left
      // out when no row has them. When there are several rows, only the first row's content is
      // kept.
      if (type.getValue().intValue() == 11) {
        result.put(type.getKey(), values);
      } else if (!values.isEmpty()) {
        result.put(type.getKey(), values.get(0));
      }
    }
    return result;
  }
}
